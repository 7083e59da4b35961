package app.model;

public final class HolderNode extends AbstractPartNode {
    public final HolderContent holder;

    /**
     * Stores the holder as given; null is not rejected.
     */
    public HolderNode(HolderContent holder) {
        this.holder = holder;
    }
}
