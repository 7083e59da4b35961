/*
 * Base for specs that also act as property holders. toJson is final, so every subclass serializes
 * through the single registry serializer for this type.
 */
package app.model;

import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public abstract class AbstractSpec implements JsonSerializable, PropertyHolder {

    @Override
    public final JSONObject toJson() {
        return ((AbstractSpecSerializer) SerializerRegistry.serializers.abstractSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
