/*
 * Single constant, written by ModelSerializer as the string farthest_corner.
 */
package app.model;

public enum RelativeRadiusKind {
    FARTHEST_CORNER
}
