/*
 * Carries a QuadRefJsonEncoder as an AbstractSpecC through its final inner field.
 */
package app.model;

public final class BindingWrapperE extends AbstractSpecC {

    public final QuadRefJsonEncoder inner;

    public BindingWrapperE(QuadRefJsonEncoder inner) {
        this.inner = inner;
    }
}
