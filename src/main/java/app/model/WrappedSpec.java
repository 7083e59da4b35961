/*
 * Final class without fields, so a field-based serialization yields {}.
 */
package app.model;

public final class WrappedSpec {
}
