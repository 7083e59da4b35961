package app.model;

/**
 * Wraps an item.
 */
public final class ItemNode extends AbstractJsonNode {
    public final ItemContent item;

    /**
     * Stores the item as given; null is not rejected.
     */
    public ItemNode(ItemContent item) {
        this.item = item;
    }
}
