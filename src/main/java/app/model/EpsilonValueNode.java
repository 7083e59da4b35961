/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class EpsilonValueNode extends ValueWrapper {
    public final Object value;

    public EpsilonValueNode(Object value) {
        this.value = value;
    }
}
