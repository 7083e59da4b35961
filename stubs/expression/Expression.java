// Stand-in for the host library's expression: a spec property, written to JSON as its value.
package expression;

public abstract class Expression {
    public abstract Object getValue();

    /** A constant expression evaluates to its value whatever the resolver holds. */
    public Object evaluate(ValueResolver resolver) {
        return getValue();
    }
}
