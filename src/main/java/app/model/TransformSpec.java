/*
 * Holds one TransformValues, set once by the constructor and final.
 */
package app.model;

public final class TransformSpec {
    public final TransformValues value;

    public TransformSpec(TransformValues value) {
        this.value = value;
    }
}
