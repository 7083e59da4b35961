/*
 * Holds eleven Expression values fixed at construction and serializes them through the registry
 * serializer for this class. Its static block runs once, before the class is first used.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class ElevenFieldSpec implements JsonSerializable, PropertyHolder {

    public final Expression value1;

    public final Expression value2;

    public final Expression value3;

    public final Expression value4;

    public final Expression value5;

    public final Expression value6;

    public final Expression value7;

    public final Expression value8;

    public final Expression value9;

    public final Expression value10;

    public final Expression value11;

    // Constant expressions built when the class loads.
    static {
        // These four calls run in this order during class initialization, before any constructor
        // call. An exception here surfaces as ExceptionInInitializerError, and later uses of the
        // class then fail with NoClassDefFoundError.
        com.google.android.gms.internal.measurement.v1_2.e(800L);
        com.google.android.gms.internal.measurement.v1_2.e(Boolean.TRUE);
        com.google.android.gms.internal.measurement.v1_2.e(1L);
        com.google.android.gms.internal.measurement.v1_2.e(0L);
    }

    /**
     * Arguments map to fields strictly by position and all share one type, so swapping two of them
     * compiles silently but changes what gets serialized. Nulls are stored as given.
     */
    public ElevenFieldSpec(Expression value1, Expression value2, Expression value3, Expression value4, Expression value5, Expression value6, Expression value7, Expression value8, Expression value9, Expression value10, Expression value11) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
        this.value9 = value9;
        this.value10 = value10;
        this.value11 = value11;
    }

    @Override
    public final JSONObject toJson() {
        return ((ElevenFieldSpecSerializer) SerializerRegistry.serializers.elevenFieldSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
