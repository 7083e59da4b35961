package app.model;

import java.util.List;

import org.json.JSONObject;

public final class ListJsonEncoder implements json.JsonWritable {
    public final List items1;
    public final List items2;
    public final List items3;
    public final expressions.Expression mode;
    /**
     * Starts null; this class never assigns it.
     */
    public Integer cachedSize;

    /**
     * Parameter order differs from field order: mode comes first here but is declared last.
     */
    public ListJsonEncoder(expressions.Expression mode, List items1, List items2, List items3) {
        // Lists are kept by reference, not copied.
        this.items1 = items1;
        this.items2 = items2;
        this.items3 = items3;
        this.mode = mode;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        ListJsonEncoderSerializer serializer = (ListJsonEncoderSerializer) serialization.Serialization.serializers.listJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        return serializer.serialize(registry, this);
    }
}
