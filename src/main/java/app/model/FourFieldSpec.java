/*
 * Holds four Expression values fixed at construction and serializes them through its registry
 * serializer. Unlike several sibling specs, it has no static block.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class FourFieldSpec implements JsonSerializable, PropertyHolder {

    public final Expression first;

    public final Expression second;

    public final Expression third;

    public final Expression fourth;

    /**
     * Parameters map by position to the same-named fields, with no null checks. Swapping two still
     * compiles because all four share one type.
     */
    public FourFieldSpec(Expression first, Expression second, Expression third, Expression fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final JSONObject toJson() {
        return ((FourFieldSpecSerializer) SerializerRegistry.serializers.fourFieldSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
