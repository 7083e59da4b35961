package app.model;

public final class HNode extends AbstractSpec {
    public final SpecContent content;

    /**
     * Stores the content as given; null is not rejected.
     */
    public HNode(SpecContent content) {
        this.content = content;
    }
}
