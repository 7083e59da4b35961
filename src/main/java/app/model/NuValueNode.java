/*
 * Wraps one untyped final value; serialized under the key value unless null.
 */
package app.model;

public final class NuValueNode extends ValueWrapper {
    public final Object value;

    public NuValueNode(Object value) {
        this.value = value;
    }
}
