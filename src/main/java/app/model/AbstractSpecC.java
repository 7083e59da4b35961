/*
 * Base for property-holding specs. The final toJson sends every subclass through the one registry
 * serializer kept for this type.
 */
package app.model;

import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public abstract class AbstractSpecC implements JsonSerializable, PropertyHolder {

    @Override
    public final JSONObject toJson() {
        return ((AbstractSpecCSerializer) SerializerRegistry.serializers.abstractSpecCSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
