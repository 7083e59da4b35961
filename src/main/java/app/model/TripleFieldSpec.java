/*
 * Holds three Expression values fixed at construction and serializes them through the registry. A
 * static block makes three calls when the class initializes.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class TripleFieldSpec implements JsonSerializable, PropertyHolder {

    public final Expression first;

    public final Expression second;

    public final Expression third;

    // Constant expressions built when the class loads.
    static {
        // Runs once, in order: 200L, then AnimationInterpolator.EASE_IN_OUT, then 0L. A failure
        // aborts class initialization, and later uses of the class throw NoClassDefFoundError.
        com.google.android.gms.internal.measurement.v1_2.e(200L);
        com.google.android.gms.internal.measurement.v1_2.e(AnimationInterpolator.EASE_IN_OUT);
        com.google.android.gms.internal.measurement.v1_2.e(0L);
    }

    /**
     * Positional parameters map to the same-named fields and are stored as given, without null
     * checks.
     */
    public TripleFieldSpec(Expression first, Expression second, Expression third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final JSONObject toJson() {
        return ((TripleFieldSpecSerializer) SerializerRegistry.serializers.tripleFieldSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
