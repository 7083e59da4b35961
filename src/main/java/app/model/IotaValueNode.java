/*
 * Wraps one untyped final value; serialized under the key value unless null.
 */
package app.model;

public final class IotaValueNode extends ValueWrapper {
    public final Object value;

    public IotaValueNode(Object value) {
        this.value = value;
    }
}
