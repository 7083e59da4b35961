/*
 * Wraps one untyped final value; serialized under the key value unless null.
 */
package app.model;

public final class LambdaValueNode extends ValueWrapper {
    public final Object value;

    public LambdaValueNode(Object value) {
        this.value = value;
    }
}
