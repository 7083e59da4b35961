// Stand-in for the host library's expression type as the encoders name it; it is expression.Expression.
package expressions;

public abstract class Expression extends expression.Expression {
}
