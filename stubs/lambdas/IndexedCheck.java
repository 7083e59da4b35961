// Stand-in for the host library's numbered lambda class: one object per lambda index.
package lambdas;

public final class IndexedCheck {
    public final int index;

    public IndexedCheck(int index) {
        this.index = index;
    }
}
