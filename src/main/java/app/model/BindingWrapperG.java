/*
 * Carries a WrappedSpec in its final inner field, typed as a SpecWrapper.
 */
package app.model;

public final class BindingWrapperG extends SpecWrapper {

    public final WrappedSpec inner;

    public BindingWrapperG(WrappedSpec inner) {
        this.inner = inner;
    }
}
