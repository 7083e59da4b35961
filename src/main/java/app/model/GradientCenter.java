/*
 * Holds one RelativeGradientCenter, set once by the constructor and final.
 */
package app.model;

public final class GradientCenter {
    public final RelativeGradientCenter value;

    public GradientCenter(RelativeGradientCenter value) {
        this.value = value;
    }
}
