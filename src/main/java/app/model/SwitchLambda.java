/*
 * Holds one int index, fixed at construction and never changed.
 */
package app.model;

public final class SwitchLambda {
    public final int index;

    public SwitchLambda(int index) {
        this.index = index;
    }
}
