/*
 * Abstract class with no members of its own to inherit.
 */
package app.model;

public abstract class AbstractShapeNode {
}
