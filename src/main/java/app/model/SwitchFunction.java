/*
 * Holds one int index, fixed at construction and never changed.
 */
package app.model;

public final class SwitchFunction {
    public final int index;

    public SwitchFunction(int index) {
        this.index = index;
    }
}
