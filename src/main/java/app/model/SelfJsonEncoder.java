package app.model;

import org.json.JSONObject;

/**
 * Has no fields; all of its JSON comes from SelfJsonEncoderSerializer.
 */
public final class SelfJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    @Override
    public final JSONObject toJson() {
        SelfJsonEncoderSerializer serializer = (SelfJsonEncoderSerializer) serialization.Serialization.serializers.selfJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Throws NullPointerException on a null serializer, since the static call below never
        // dereferences it.
        serializer.getClass();
        return SelfJsonEncoderSerializer.serialize(registry, this);
    }
}
