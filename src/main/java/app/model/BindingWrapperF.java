/*
 * Carries an AlternatePayloadSpec, and getPayload checks for this type first and returns the inner
 * value.
 */
package app.model;

public final class BindingWrapperF extends AbstractPayloadSpec {

    public final AlternatePayloadSpec inner;

    public BindingWrapperF(AlternatePayloadSpec inner) {
        this.inner = inner;
    }
}
