package app.model;

/**
 * A property animation: its duration, the value it ends and starts at, and the animation's name.
 */
public class Animation {
    public final expressions.Expression duration;
    public final expressions.Expression endValue;
    public final expressions.Expression name;
    public final expressions.Expression startValue;

    public Animation(expressions.Expression duration, expressions.Expression endValue, expressions.Expression name, expressions.Expression startValue) {
        this.duration = duration;
        this.endValue = endValue;
        this.name = name;
        this.startValue = startValue;
    }
}
