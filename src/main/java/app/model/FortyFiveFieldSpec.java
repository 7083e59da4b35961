/*
 * Carries forty-five Expression values assigned once in the constructor, and toJson hands the
 * whole instance to the registry serializer. A static block runs during class initialization,
 * before the first instance exists. It builds an AnimationConfig from four wrapped values, then
 * makes four more single-value calls. The layout follows FiftyOneFieldSpec, but this class uses
 * HorizontalAlignment and VerticalAlignment where that one uses the Content variants, and it has
 * three fewer trailing calls.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class FortyFiveFieldSpec implements JsonSerializable, PropertyHolder {

    /**
     * Each valueN holds the Nth constructor argument. The fields are public and final, so callers
     * can read them directly but nothing can replace them after construction.
     */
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

    public final Expression value12;

    public final Expression value13;

    public final Expression value14;

    public final Expression value15;

    public final Expression value16;

    public final Expression value17;

    public final Expression value18;

    public final Expression value19;

    public final Expression value20;

    public final Expression value21;

    public final Expression value22;

    public final Expression value23;

    public final Expression value24;

    public final Expression value25;

    public final Expression value26;

    public final Expression value27;

    public final Expression value28;

    public final Expression value29;

    public final Expression value30;

    public final Expression value31;

    public final Expression value32;

    public final Expression value33;

    public final Expression value34;

    public final Expression value35;

    public final Expression value36;

    public final Expression value37;

    public final Expression value38;

    public final Expression value39;

    public final Expression value40;

    public final Expression value41;

    public final Expression value42;

    public final Expression value43;

    public final Expression value44;

    public final Expression value45;

    // Constant expressions built when the class loads.
    static {
        // Arguments are evaluated left to right, so the wrapped Long 100, Double 0.6,
        // AnimationType.FADE and Double 1.0 are produced in that order before the AnimationConfig
        // constructor runs.
        new AnimationConfig(com.google.android.gms.internal.measurement.v1_2.e(Long.valueOf(100L)),
                com.google.android.gms.internal.measurement.v1_2.e(Double.valueOf(0.6)),
                com.google.android.gms.internal.measurement.v1_2.e(AnimationType.FADE),
                com.google.android.gms.internal.measurement.v1_2.e(Double.valueOf(1.0)));
        // These four calls follow in order. Any exception here aborts class initialization, giving
        // ExceptionInInitializerError at once and NoClassDefFoundError on every later attempt to
        // use the class.
        com.google.android.gms.internal.measurement.v1_2.e(1.0);
        com.google.android.gms.internal.measurement.v1_2.e(HorizontalAlignment.START);
        com.google.android.gms.internal.measurement.v1_2.e(VerticalAlignment.TOP);
        com.google.android.gms.internal.measurement.v1_2.e(Visibility.VISIBLE);
    }

    /**
     * All forty-five parameters are Expression, so a swapped pair compiles silently and callers
     * must follow field order. References are stored without copying or null checks, so the
     * instance shares its Expression objects with the caller.
     */
    public FortyFiveFieldSpec(Expression value1, Expression value2, Expression value3, Expression value4, Expression value5, Expression value6, Expression value7, Expression value8, Expression value9, Expression value10, Expression value11, Expression value12, Expression value13, Expression value14, Expression value15, Expression value16, Expression value17, Expression value18, Expression value19, Expression value20, Expression value21, Expression value22, Expression value23, Expression value24, Expression value25, Expression value26, Expression value27, Expression value28, Expression value29, Expression value30, Expression value31, Expression value32, Expression value33, Expression value34, Expression value35, Expression value36, Expression value37, Expression value38, Expression value39, Expression value40, Expression value41, Expression value42, Expression value43, Expression value44, Expression value45) {
        // Each final field is assigned exactly once, as the compiler requires, and the order of
        // these stores has no effect on the result.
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
        this.value12 = value12;
        this.value13 = value13;
        this.value14 = value14;
        this.value15 = value15;
        this.value16 = value16;
        this.value17 = value17;
        this.value18 = value18;
        this.value19 = value19;
        this.value20 = value20;
        this.value21 = value21;
        this.value22 = value22;
        this.value23 = value23;
        this.value24 = value24;
        this.value25 = value25;
        this.value26 = value26;
        this.value27 = value27;
        this.value28 = value28;
        this.value29 = value29;
        this.value30 = value30;
        this.value31 = value31;
        this.value32 = value32;
        this.value33 = value33;
        this.value34 = value34;
        this.value35 = value35;
        this.value36 = value36;
        this.value37 = value37;
        this.value38 = value38;
        this.value39 = value39;
        this.value40 = value40;
        this.value41 = value41;
        this.value42 = value42;
        this.value43 = value43;
        this.value44 = value44;
        this.value45 = value45;
    }

    /**
     * Resolves the serializer from the shared registry at call time and casts it, so a registry
     * entry of another type fails with ClassCastException. The shared context is passed along with
     * this instance.
     */
    @Override
    public final JSONObject toJson() {
        return ((FortyFiveFieldSpecSerializer) SerializerRegistry.serializers.fortyFiveFieldSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
