package app.model;

public final class WrapperNode extends AbstractWrapperNode {
    public final EightPartJsonEncoder inner;

    /**
     * Stores the eight-part encoder as given; null is not rejected.
     */
    public WrapperNode(EightPartJsonEncoder inner) {
        this.inner = inner;
    }
}
