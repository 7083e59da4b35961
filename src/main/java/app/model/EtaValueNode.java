/*
 * Wraps one untyped final value; serialized under the key value unless null.
 */
package app.model;

public final class EtaValueNode extends ValueWrapper {
    public final Object value;

    public EtaValueNode(Object value) {
        this.value = value;
    }
}
