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

    /**
     * The radial text shader: centre and radius resolved against the width by height box.
     */
    public static android.graphics.RadialGradient g(y1_2 radius, callback.InitCallback centerX, callback.InitCallback centerY, int[] colors, int width, int height) {
        float cx = center(centerX, width), cy = center(centerY, height);
        float r = radius.resolve(cx, cy, width, height);
        return new android.graphics.RadialGradient(cx, cy, r > 0f ? r : 0.01f, colors, null, android.graphics.Shader.TileMode.CLAMP);
    }

    private static float center(callback.InitCallback center, int size) {
        if (center instanceof gradient.FixedCenter) return ((gradient.FixedCenter) center).getPx();
        return ((gradient.RelativeCenter) center).getFraction() * size;
    }
}
