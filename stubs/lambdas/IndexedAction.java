// Stand-in for the host library's numbered lambda class: one object per lambda index.
package lambdas;

public final class IndexedAction {
    public final int index;

    public IndexedAction(int index) {
        this.index = index;
    }
}
