/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class AlphaValueNode extends ValueWrapper {
    public final Object value;

    public AlphaValueNode(Object value) {
        this.value = value;
    }
}
