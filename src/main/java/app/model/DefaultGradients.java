package app.model;

import com.google.android.gms.internal.measurement.v1_2;

/**
 * Built once, when the class is first initialised.
 */
public abstract class DefaultGradients {

    /**
     * Start and end gradients are separate objects with equal 0.5 values.
     */
    public static final GradientCenter startGradient = new GradientCenter(new RelativeGradientCenter(
            v1_2.e(0.5)
    ));

    public static final GradientCenter endGradient = new GradientCenter(new RelativeGradientCenter(
            v1_2.e(0.5)
    ));

    public static final GradientRadius cornerGradient = new GradientRadius(new RelativeGradientRadius(
            v1_2.e(RelativeRadiusKind.FARTHEST_CORNER)
    ));

    public static final ActionGroup radialGradient = new ActionGroup(20);
}
