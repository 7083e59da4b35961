package app.model;

public abstract class DefaultFalseFlag {
    /**
     * Created with new, so it is distinct from other Boolean.FALSE constants.
     */
    public static final expressions.ConstantExpression defaultFalse = new expressions.ConstantExpression(Boolean.FALSE);
}
