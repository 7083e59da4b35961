// Stand-in for the host library's constant expression: a fixed value.
package expressions;

public final class ConstantExpression extends Expression {
    public final Object value;

    public ConstantExpression(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
