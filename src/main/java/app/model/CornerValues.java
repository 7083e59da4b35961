/*
 * Holds one radius expression, fixed at construction and never reassigned.
 */
package app.model;

public final class CornerValues {
    public final expressions.Expression radius;

    public CornerValues(expressions.Expression radius) {
        this.radius = radius;
    }
}
