/*
 * Holds one int index, fixed at construction and never changed.
 */
package app.model;

public final class SwitchCallable {
    public final int index;

    public SwitchCallable(int index) {
        this.index = index;
    }
}
