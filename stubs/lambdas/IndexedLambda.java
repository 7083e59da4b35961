// Stand-in for the host library's numbered lambda class: one object per lambda index.
package lambdas;

public final class IndexedLambda {
    public final int index;

    public IndexedLambda(int index) {
        this.index = index;
    }
}
