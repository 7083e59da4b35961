package app.model;

import com.google.android.gms.internal.measurement.v1_2;

/**
 * Constants built once on class initialisation; each field is its own object.
 */
public abstract class DefaultLongs {
    public static final expressions.ConstantExpression default800 = v1_2.e(800L);
    public static final expressions.ConstantExpression defaultTrue = v1_2.e(Boolean.TRUE);
    public static final expressions.ConstantExpression default1 = v1_2.e(1L);
    public static final expressions.ConstantExpression default0 = v1_2.e(0L);

    public static final lambdas.IndexedListCheck longSpecs = new lambdas.IndexedListCheck(24);
    public static final lambdas.IndexedAction longFactory = new lambdas.IndexedAction(25);
    public static final lambdas.IndexedCheck longRange = new lambdas.IndexedCheck(25);
}
