/*
 * Wraps one untyped final value; serialized under the key value unless null.
 */
package app.model;

public final class DeltaValueNode extends ValueWrapper {
    public final Object value;

    public DeltaValueNode(Object value) {
        this.value = value;
    }
}
