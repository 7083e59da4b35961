package app.model;

import org.json.JSONObject;

public final class DualFloatJsonEncoder implements json.JsonWritable {
    public final expressions.Expression first;
    public final expressions.Expression second;
    /**
     * Starts null; this class never assigns it.
     */
    public Integer cachedSize;

    /**
     * Two expressions of one type, so a swapped call compiles unnoticed.
     */
    public DualFloatJsonEncoder(expressions.Expression first, expressions.Expression second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        DualFloatJsonEncoderSerializer serializer = (DualFloatJsonEncoderSerializer) serialization.Serialization.serializers.dualFloatJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Null check before the static serialize call.
        serializer.getClass();
        return DualFloatJsonEncoderSerializer.serialize(registry, this);
    }
}
