/*
 * Carries an InnerSpec in its final inner field, typed as an InnerWrapper.
 */
package app.model;

public final class InnerWrapperB extends InnerWrapper {

    public final InnerSpec inner;

    public InnerWrapperB(InnerSpec inner) {
        this.inner = inner;
    }
}
