/*
 * Holds six Expression values fixed at construction and serializes them through the registry. A
 * static block makes three calls when the class initializes.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class SixFieldSpec implements JsonSerializable, PropertyHolder {

    public final Expression first;

    public final Expression second;

    public final Expression third;

    public final Expression fourth;

    public final Expression fifth;

    public final Expression sixth;

    // Constant expressions built when the class loads.
    static {
        // The calls run once, in this order, during class initialization. An exception in any of
        // them makes the class unusable, surfacing first as ExceptionInInitializerError and then
        // as NoClassDefFoundError.
        com.google.android.gms.internal.measurement.v1_2.e(SizeUnit.SP);
        com.google.android.gms.internal.measurement.v1_2.e(FontWeight.REGULAR);
        com.google.android.gms.internal.measurement.v1_2.e(-16777216);
    }

    /**
     * Parameters map by position to the same-named fields, with no null checks. Because all six
     * share one type, a swapped pair still compiles.
     */
    public SixFieldSpec(Expression first, Expression second, Expression third, Expression fourth, Expression fifth, Expression sixth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public final JSONObject toJson() {
        return ((SixFieldSpecSerializer) SerializerRegistry.serializers.sixFieldSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
