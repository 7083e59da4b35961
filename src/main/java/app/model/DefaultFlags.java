package app.model;

public abstract class DefaultFlags {
    /**
     * Built with new, so it is not the same object as DefaultLongs.defaultTrue.
     */
    public static final expressions.ConstantExpression defaultTrue = new expressions.ConstantExpression(Boolean.TRUE);
}
