/*
 * Single constant NO_WRAP, written by ModelSerializer as the string no_wrap.
 */
package app.model;

public enum LayoutMode {
    NO_WRAP
}
