/*
 * Keeps five Expression values fixed at construction and serializes them through the registry. A
 * static block makes three calls when the class initializes.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class FiveFieldSpec implements JsonSerializable, PropertyHolder {

    public final Expression first;

    public final Expression second;

    public final Expression third;

    public final Expression fourth;

    public final Expression fifth;

    // Constant expressions built when the class loads.
    static {
        // The first two calls both receive the same Boolean.FALSE object through falseValue, and
        // the third receives Boolean.TRUE. All three run once, in this order, during class
        // initialization.
        Boolean falseValue = Boolean.FALSE;
        com.google.android.gms.internal.measurement.v1_2.e(falseValue);
        com.google.android.gms.internal.measurement.v1_2.e(falseValue);
        com.google.android.gms.internal.measurement.v1_2.e(Boolean.TRUE);
    }

    /**
     * Positional parameters of one shared type map straight to the same-named fields, with no null
     * checks.
     */
    public FiveFieldSpec(Expression first, Expression second, Expression third, Expression fourth, Expression fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final JSONObject toJson() {
        return ((FiveFieldSpecSerializer) SerializerRegistry.serializers.fiveFieldSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
