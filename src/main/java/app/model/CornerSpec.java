/*
 * Holds one CornerValues, set once by the constructor and final.
 */
package app.model;

public final class CornerSpec {
    public final CornerValues value;

    public CornerSpec(CornerValues value) {
        this.value = value;
    }
}
