/*
 * Holds one source field reference and a cachedId that starts null, and is serialized through the
 * registry serializer for this class.
 */
package app.model;

import fields.FieldRef;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;

public final class SlotSpec implements JsonSerializable {

    public final FieldRef source;
    public Integer cachedId;

    /**
     * Stores the reference as given, without a null check.
     */
    public SlotSpec(FieldRef source) {
        this.source = source;
    }

    @Override
    public final JSONObject toJson() {
        return ((SlotSpecSerializer) SerializerRegistry.serializers.slotSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
