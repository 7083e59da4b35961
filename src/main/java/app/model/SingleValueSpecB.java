/*
 * Wraps one Expression, fixed at construction, and serializes it through a registry serializer
 * entry separate from SingleValueSpec's.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class SingleValueSpecB implements JsonSerializable, PropertyHolder {

    public final Expression value;

    /**
     * The value is stored as given, and a null argument stays null in the final field.
     */
    public SingleValueSpecB(Expression value) {
        this.value = value;
    }

    @Override
    public final JSONObject toJson() {
        return ((SingleValueSpecBSerializer) SerializerRegistry.serializers.singleValueSpecBSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
