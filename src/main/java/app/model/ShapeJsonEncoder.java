package app.model;

import org.json.JSONObject;

public final class ShapeJsonEncoder implements json.JsonWritable {
    public final expressions.Expression shape;
    public final ShapeStyle style;
    /**
     * Starts null; never assigned by this class.
     */
    public Integer cachedSize;

    public ShapeJsonEncoder(expressions.Expression shape, ShapeStyle style) {
        this.shape = shape;
        this.style = style;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        ShapeJsonEncoderSerializer serializer = (ShapeJsonEncoderSerializer) serialization.Serialization.serializers.shapeJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Null check, needed because serialize is static and ignores the instance.
        serializer.getClass();
        return ShapeJsonEncoderSerializer.serialize(registry, this);
    }
}
