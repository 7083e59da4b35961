package app.model;

import org.json.JSONObject;

/**
 * Base of the serializers that their nodes call on the instance; the JSON comes from
 * ModelSerializer.
 */
public abstract class NodeSerializer {

    public final JSONObject serialize(core.Registry registry, Object node) {
        return ModelSerializer.serialize(registry, node);
    }
}
