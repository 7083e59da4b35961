/*
 * Wraps one Expression, fixed at construction, and serializes it through the registry serializer
 * kept for this class.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class SingleValueSpec implements JsonSerializable, PropertyHolder {

    public final Expression value;

    /**
     * The value is stored as given, and a null argument stays null in the final field.
     */
    public SingleValueSpec(Expression value) {
        this.value = value;
    }

    @Override
    public final JSONObject toJson() {
        return ((SingleValueSpecSerializer) SerializerRegistry.serializers.singleValueSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
