/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class KappaValueNode extends ValueWrapper {
    public final Object value;

    public KappaValueNode(Object value) {
        this.value = value;
    }
}
