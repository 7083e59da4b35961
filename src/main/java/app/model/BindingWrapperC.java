/*
 * Carries a NestedSpec in its final inner field so it can act as an AbstractSpecB.
 */
package app.model;

public final class BindingWrapperC extends AbstractSpecB {

    public final NestedSpec inner;

    public BindingWrapperC(NestedSpec inner) {
        this.inner = inner;
    }
}
