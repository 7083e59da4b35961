/*
 * Base spec whose final toJson hands every subclass to the registry serializer for this type.
 * cachedId starts out null and this class never assigns it.
 */
package app.model;

import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;

public abstract class AbstractSpecB implements JsonSerializable {
    public Integer cachedId;

    @Override
    public final JSONObject toJson() {
        return ((AbstractSpecBSerializer) SerializerRegistry.serializers.abstractSpecBSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
