package app.model;

public final class ValueNode extends ValueWrapper {
    public final NodeValue value;

    /**
     * This value field is what ValueWrapper.unwrap returns in its last branch.
     */
    public ValueNode(NodeValue value) {
        this.value = value;
    }
}
