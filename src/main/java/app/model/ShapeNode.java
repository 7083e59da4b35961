package app.model;

public final class ShapeNode extends AbstractShapeNode {
    public final Shape shape;

    /**
     * Stores the shape as given; null is not rejected.
     */
    public ShapeNode(Shape shape) {
        this.shape = shape;
    }
}
