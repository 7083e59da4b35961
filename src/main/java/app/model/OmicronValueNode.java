/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class OmicronValueNode extends ValueWrapper {
    public final Object value;

    public OmicronValueNode(Object value) {
        this.value = value;
    }
}
