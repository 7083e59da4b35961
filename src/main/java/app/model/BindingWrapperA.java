/*
 * Carries a BoundSpec in its final inner field so it can stand as an AbstractSpecC.
 */
package app.model;

public final class BindingWrapperA extends AbstractSpecC {

    public final BoundSpec inner;

    public BindingWrapperA(BoundSpec inner) {
        this.inner = inner;
    }
}
