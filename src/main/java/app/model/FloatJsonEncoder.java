package app.model;

import org.json.JSONObject;

public final class FloatJsonEncoder implements json.JsonWritable {
    public final expressions.Expression value;
    /**
     * Starts null; this class never assigns it.
     */
    public Integer cachedSize;

    public FloatJsonEncoder(expressions.Expression value) {
        this.value = value;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        FloatJsonEncoderSerializer serializer = (FloatJsonEncoderSerializer) serialization.Serialization.serializers.floatJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Throws NullPointerException on a null serializer, which the static serialize call below
        // would not.
        serializer.getClass();
        return FloatJsonEncoderSerializer.serialize(registry, this);
    }
}
