/*
 * Carries a SingleRefJsonEncoder6 in its final inner field, typed as an InnerWrapper.
 */
package app.model;

public final class InnerWrapperA extends InnerWrapper {

    public final SingleRefJsonEncoder6 inner;

    public InnerWrapperA(SingleRefJsonEncoder6 inner) {
        this.inner = inner;
    }
}
