/*
 * Holds one int index, fixed at construction and never changed.
 */
package app.model;

public final class SwitchHandler {
    public final int index;

    public SwitchHandler(int index) {
        this.index = index;
    }
}
