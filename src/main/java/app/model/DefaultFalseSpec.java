package app.model;

public abstract class DefaultFalseSpec {
    /**
     * Created with new, so it is not the same object as DefaultFalseFlag.defaultFalse.
     */
    public static final expressions.ConstantExpression defaultFalse = new expressions.ConstantExpression(Boolean.FALSE);
    public static final lambdas.IndexedAction spec = new lambdas.IndexedAction(29);
}
