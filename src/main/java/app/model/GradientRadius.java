/*
 * Holds one RelativeGradientRadius, set once by the constructor and final.
 */
package app.model;

public final class GradientRadius {
    public final RelativeGradientRadius value;

    public GradientRadius(RelativeGradientRadius value) {
        this.value = value;
    }
}
