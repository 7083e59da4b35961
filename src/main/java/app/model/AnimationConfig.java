package app.model;

/**
 * The specs' name for an Animation; it takes the same four values.
 */
public final class AnimationConfig extends Animation {
    public AnimationConfig(expressions.Expression duration, expressions.Expression endValue, expressions.Expression name, expressions.Expression startValue) {
        super(duration, endValue, name, startValue);
    }
}
