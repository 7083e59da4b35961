// Stand-in for the host library's numbered lambda class: one object per lambda index.
package lambdas;

public final class IndexedFunction {
    public final int index;

    public IndexedFunction(int index) {
        this.index = index;
    }
}
