package app.model;

import org.json.JSONObject;

public final class CachedIdJsonEncoder implements json.JsonWritable {
    public final IdSource source;
    /**
     * Mutable and starts null; this class never assigns it.
     */
    public Integer cachedSize;

    public CachedIdJsonEncoder(IdSource source) {
        this.source = source;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        CachedIdJsonEncoderSerializer serializer = (CachedIdJsonEncoderSerializer) serialization.Serialization.serializers.cachedIdJsonEncoderSerializer.getValue();
        // Instance call, so a null serializer throws NullPointerException.
        return serializer.serialize(serialization.Serialization.registry, this);
    }
}
