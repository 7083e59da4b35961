package app.model;

/**
 * A node that contains data.
 */
public final class DataNode extends ContentNode {
    public final DataContent data;

    /**
     * Stores the data as given; null is not rejected.
     */
    public DataNode(DataContent data) {
        this.data = data;
    }
}
