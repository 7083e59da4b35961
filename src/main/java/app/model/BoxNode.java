package app.model;

public final class BoxNode extends AbstractSpecB {
    public final Box box;

    /**
     * Stores the box as given; null is not rejected.
     */
    public BoxNode(Box box) {
        this.box = box;
    }
}
