/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class ThetaValueNode extends ValueWrapper {
    public final Object value;

    public ThetaValueNode(Object value) {
        this.value = value;
    }
}
