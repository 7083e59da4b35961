/*
 * Inherits NodeSerializer unchanged; serialize writes a node's public instance fields.
 */
package app.model;

public final class ValueWrapperSerializer extends NodeSerializer {
}
