/*
 * LayoutTypeChecks tests for it; AlignmentTypeChecks uses HorizontalAlignment instead.
 */
package app.model;

public enum ContentHorizontalAlignment {
    START, CENTER, END
}
