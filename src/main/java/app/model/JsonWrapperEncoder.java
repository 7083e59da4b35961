package app.model;

import org.json.JSONObject;

public final class JsonWrapperEncoder implements json.JsonWritable {
    public final JSONObject json;
    public Integer cachedSize;

    /**
     * Stores the reference, not a copy, so later changes to the object are visible through json.
     */
    public JsonWrapperEncoder(JSONObject json) {
        this.json = json;
    }

    @Override
    public final JSONObject toJson() {
        JsonWrapperEncoderSerializer serializer = (JsonWrapperEncoderSerializer) serialization.Serialization.serializers.jsonWrapperEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Null check before the static serialize call.
        serializer.getClass();
        return JsonWrapperEncoderSerializer.serialize(registry, this);
    }
}
