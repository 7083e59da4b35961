/*
 * Holds five Expression values fixed at construction and serializes them through its own registry
 * entry. It has the same fields as FiveFieldSpec but no static block.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class QuintFieldSpec implements JsonSerializable, PropertyHolder {

    public final Expression first;

    public final Expression second;

    public final Expression third;

    public final Expression fourth;

    public final Expression fifth;

    /**
     * Five parameters of the same type are taken by position, so a swapped pair compiles silently.
     * Values are stored as given, with no null checks or copying.
     */
    public QuintFieldSpec(
            Expression first,
            Expression second,
            Expression third,
            Expression fourth,
            Expression fifth
    ) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final JSONObject toJson() {
        return ((QuintFieldSpecSerializer) SerializerRegistry.serializers.quintFieldSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
