/*
 * Two constants tested by LayoutTypeChecks; serialized as wrap or no_wrap.
 */
package app.model;

public enum WrapMode {
    WRAP, NO_WRAP
}
