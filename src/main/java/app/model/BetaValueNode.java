/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class BetaValueNode extends ValueWrapper {
    public final Object value;

    public BetaValueNode(Object value) {
        this.value = value;
    }
}
