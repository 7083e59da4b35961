// Stand-in for the host library's variable resolver that expressions are evaluated against.
package expression;

public interface ValueResolver {
}
