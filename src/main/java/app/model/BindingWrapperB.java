/*
 * Carries a PayloadSpec as an AbstractPayloadSpec, and getPayload returns that inner value.
 */
package app.model;

public final class BindingWrapperB extends AbstractPayloadSpec {

    public final PayloadSpec inner;

    public BindingWrapperB(PayloadSpec inner) {
        this.inner = inner;
    }
}
