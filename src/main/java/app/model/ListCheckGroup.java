/*
 * Holds one int index, fixed at construction and never changed.
 */
package app.model;

public final class ListCheckGroup {
    public final int index;

    public ListCheckGroup(int index) {
        this.index = index;
    }
}
