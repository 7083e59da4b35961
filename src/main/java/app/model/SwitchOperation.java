/*
 * Holds one int index, fixed at construction and never changed.
 */
package app.model;

public final class SwitchOperation {
    public final int index;

    public SwitchOperation(int index) {
        this.index = index;
    }
}
