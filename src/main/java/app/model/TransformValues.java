/*
 * Holds three expressions, first, second and third, set once by the constructor in that argument
 * order and never checked for null.
 */
package app.model;

public final class TransformValues {
    public final expressions.Expression first;
    public final expressions.Expression second;
    public final expressions.Expression third;

    public TransformValues(expressions.Expression first, expressions.Expression second, expressions.Expression third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
