package app.model;

public final class CustomNode extends ContentNode {
    public final CustomContent content;

    /**
     * Stores the content as given; null is not rejected.
     */
    public CustomNode(CustomContent content) {
        this.content = content;
    }
}
