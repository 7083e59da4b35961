// Stand-in for the host library's numbered lambda class: one object per lambda index.
package lambdas;

public final class IndexedListCheck {
    public final int index;

    public IndexedListCheck(int index) {
        this.index = index;
    }
}
