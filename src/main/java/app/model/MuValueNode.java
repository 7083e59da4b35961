/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class MuValueNode extends ValueWrapper {
    public final Object value;

    public MuValueNode(Object value) {
        this.value = value;
    }
}
