/*
 * LayoutTypeChecks tests for it; AlignmentTypeChecks uses VerticalAlignment instead.
 */
package app.model;

public enum ContentVerticalAlignment {
    TOP, CENTER, BOTTOM
}
