package app.model;

/**
 * A node that contains text.
 */
public final class TextNode extends ContentNode {
    public final TextContent text;

    /**
     * Stores the text as given; null is not rejected.
     */
    public TextNode(TextContent text) {
        this.text = text;
    }
}
