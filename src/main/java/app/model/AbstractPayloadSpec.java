/*
 * Base for payload specs that serialize through their own registry serializer and can hand back
 * the object held by either binding wrapper subclass.
 */
package app.model;

import errors.UnmatchedTypeException;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;

public abstract class AbstractPayloadSpec implements JsonSerializable {
    public Integer cachedId;

    /**
     * Checks BindingWrapperF first, then BindingWrapperB, and returns that wrapper's inner field
     * as Object. Any other subclass throws UnmatchedTypeException, so a new subclass needs its own
     * branch here.
     */
    public final Object getPayload() {
        Object obj = this;
        if (obj instanceof BindingWrapperF) {
            return ((BindingWrapperF) obj).inner;
        }
        if (obj instanceof BindingWrapperB) {
            return ((BindingWrapperB) obj).inner;
        }
        throw new UnmatchedTypeException();
    }

    @Override
    public final JSONObject toJson() {
        return ((AbstractPayloadSpecSerializer) SerializerRegistry.serializers.abstractPayloadSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
