/*
 * Holds one expression value, fixed at construction and never reassigned.
 */
package app.model;

public final class RelativeGradientCenter {
    public final expressions.Expression value;

    public RelativeGradientCenter(expressions.Expression value) {
        this.value = value;
    }
}
