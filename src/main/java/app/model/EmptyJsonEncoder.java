package app.model;

import org.json.JSONObject;

/**
 * Has no fields, so its output comes wholly from EmptyJsonEncoderSerializer; RefNode holds one.
 */
public final class EmptyJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    @Override
    public final JSONObject toJson() {
        EmptyJsonEncoderSerializer serializer = (EmptyJsonEncoderSerializer) serialization.Serialization.serializers.emptyJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Null check, since serialize is static.
        serializer.getClass();
        return EmptyJsonEncoderSerializer.serialize(registry, this);
    }
}
