package app.model;

/**
 * A node that contains a list of items.
 */
public final class ListNode extends ContentNode {
    /**
     * Final and set once; the constructor accepts null without checking.
     */
    public final ItemList items;

    public ListNode(ItemList items) {
        this.items = items;
    }
}
