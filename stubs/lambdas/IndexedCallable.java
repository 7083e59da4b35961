// Stand-in for the host library's numbered lambda class: one object per lambda index.
package lambdas;

public final class IndexedCallable {
    public final int index;

    public IndexedCallable(int index) {
        this.index = index;
    }
}
