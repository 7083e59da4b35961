// Stand-in for a shrunk Play services helper class: static factories that the model and TextStyler call.
package com.google.android.gms.internal.measurement;

public final class v1_2 {
    private v1_2() {
    }

    /**
     * The constant expression of a value, as the model's defaults use it.
     */
    public static expressions.ConstantExpression e(Object value) {
        return new expressions.ConstantExpression(value);
    }
}
