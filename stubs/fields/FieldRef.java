// Stand-in for the host library's field reference held by specs.
package fields;

public final class FieldRef {
}
