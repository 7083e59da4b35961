/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class ZetaValueNode extends ValueWrapper {
    public final Object value;

    public ZetaValueNode(Object value) {
        this.value = value;
    }
}
