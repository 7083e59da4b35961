/*
 * Wraps one untyped final value; serialized under the key value unless null.
 */
package app.model;

public final class XiValueNode extends ValueWrapper {
    public final Object value;

    public XiValueNode(Object value) {
        this.value = value;
    }
}
