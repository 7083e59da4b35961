/*
 * Wraps one untyped final value; serialized under the key value unless null.
 */
package app.model;

public final class PiValueNode extends ValueWrapper {
    public final Object value;

    public PiValueNode(Object value) {
        this.value = value;
    }
}
