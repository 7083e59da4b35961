package app.model;

import com.google.android.gms.internal.measurement.v1_2;

public abstract class DefaultBooleans {
    /**
     * defaultFalseA and defaultFalseB are separate objects holding the same Boolean.FALSE.
     */
    public static final expressions.ConstantExpression defaultFalseA = v1_2.e(Boolean.FALSE);
    public static final expressions.ConstantExpression defaultFalseB = v1_2.e(Boolean.FALSE);
    public static final expressions.ConstantExpression defaultTrue = v1_2.e(Boolean.TRUE);
}
