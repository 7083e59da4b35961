/*
 * Holds one int index, fixed at construction and never changed.
 */
package app.model;

public final class ActionGroup {
    public final int index;

    public ActionGroup(int index) {
        this.index = index;
    }
}
