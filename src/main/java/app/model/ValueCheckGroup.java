/*
 * Holds one int index, fixed at construction and never changed.
 */
package app.model;

public final class ValueCheckGroup {
    public final int index;

    public ValueCheckGroup(int index) {
        this.index = index;
    }
}
