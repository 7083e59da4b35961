/*
 * Holds one expression value, fixed at construction and never reassigned.
 */
package app.model;

public final class RelativeGradientRadius {
    public final expressions.Expression value;

    public RelativeGradientRadius(expressions.Expression value) {
        this.value = value;
    }
}
