package app.model;

import java.util.List;

import org.json.JSONObject;

public final class IndexedListJsonEncoder implements json.JsonWritable {
    public final List items;
    /**
     * Both caches start null and are never assigned by this class.
     */
    public Integer cachedStart;
    public Integer cachedEnd;

    public IndexedListJsonEncoder(List items) {
        // The list is kept by reference, so later changes to it are visible through items.
        this.items = items;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        IndexedListJsonEncoderSerializer serializer = (IndexedListJsonEncoderSerializer) serialization.Serialization.serializers.indexedListJsonEncoderSerializer.getValue();
        return serializer.serialize(serialization.Serialization.registry, this);
    }
}
