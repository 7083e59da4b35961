package app.model;

/**
 * A node that contains a transform.
 */
public final class TransformNode extends ContentNode {
    public final Transform transform;

    /**
     * Stores the transform as given; null is not rejected.
     */
    public TransformNode(Transform transform) {
        this.transform = transform;
    }
}
