package app.model;

import org.json.JSONObject;

public final class NamedJsonEncoder implements json.JsonWritable {
    public final String name;
    /**
     * Mutable, starts null, and is never set by this class.
     */
    public Integer cachedSize;

    public NamedJsonEncoder(String name) {
        this.name = name;
    }

    @Override
    public final JSONObject toJson() {
        NamedJsonEncoderSerializer serializer = (NamedJsonEncoderSerializer) serialization.Serialization.serializers.namedJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Forces NullPointerException on a null serializer before the static call.
        serializer.getClass();
        return NamedJsonEncoderSerializer.serialize(registry, this);
    }
}
