/*
 * Holds one untyped value; ModelSerializer writes it under key value.
 */
package app.model;

public final class GammaValueNode extends ValueWrapper {
    public final Object value;

    public GammaValueNode(Object value) {
        this.value = value;
    }
}
