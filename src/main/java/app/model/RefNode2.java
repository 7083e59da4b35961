package app.model;

/**
 * A node that wraps a reference to a child.
 */
public final class RefNode2 extends ContentNode {
    public final ChildRef ref;

    /**
     * Stores the child reference as given; null is not rejected.
     */
    public RefNode2(ChildRef ref) {
        this.ref = ref;
    }
}
