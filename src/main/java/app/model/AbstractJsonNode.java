package app.model;

import org.json.JSONObject;

/**
 * Abstract base for item and reference nodes.
 */
public abstract class AbstractJsonNode implements json.JsonWritable, json.JsonTemplate {
    /**
     * Final, so ItemNode and RefNode share this one JSON path through AbstractJsonNodeSerializer.
     */
    @Override
    public final JSONObject toJson() {
        AbstractJsonNodeSerializer serializer = (AbstractJsonNodeSerializer) serialization.Serialization.serializers.abstractJsonNodeSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        return serializer.serialize(registry, this);
    }
}
