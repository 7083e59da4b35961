package app.model;

import org.json.JSONObject;

/**
 * Has no fields; HNode2 holds one as its encoder.
 */
public final class SelfRefJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    @Override
    public final JSONObject toJson() {
        SelfRefJsonEncoderSerializer serializer = (SelfRefJsonEncoderSerializer) serialization.Serialization.serializers.selfRefJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Null check before the static call.
        serializer.getClass();
        return SelfRefJsonEncoderSerializer.serialize(registry, this);
    }
}
