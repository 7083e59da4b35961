/*
 * Two constants checked by LayoutTypeChecks, serialized as horizontal or vertical.
 */
package app.model;

public enum Orientation {
    HORIZONTAL, VERTICAL
}
