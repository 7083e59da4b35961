/*
 * Wraps one Expression, fixed at construction, and serializes it through its own registry
 * serializer entry.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class SingleFieldSpec implements JsonSerializable, PropertyHolder {

    public final Expression value;

    /**
     * The value is stored as given, and a null argument stays null in the final field.
     */
    public SingleFieldSpec(Expression value) {
        this.value = value;
    }

    @Override
    public final JSONObject toJson() {
        return ((SingleFieldSpecSerializer) SerializerRegistry.serializers.singleFieldSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
