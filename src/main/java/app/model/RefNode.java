package app.model;

/**
 * A node that wraps an EmptyJsonEncoder.
 */
public final class RefNode extends AbstractJsonNode {
    public final EmptyJsonEncoder ref;

    /**
     * Always an EmptyJsonEncoder, which has no fields; null is not rejected.
     */
    public RefNode(EmptyJsonEncoder ref) {
        this.ref = ref;
    }
}
