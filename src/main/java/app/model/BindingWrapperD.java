/*
 * Carries a PairSpecB in its final inner field, typed as a SpecWrapper.
 */
package app.model;

public final class BindingWrapperD extends SpecWrapper {

    public final PairSpecB inner;

    public BindingWrapperD(PairSpecB inner) {
        this.inner = inner;
    }
}
