/*
 * Three constants that both type-check classes test, serialized as lowercase names.
 */
package app.model;

public enum Visibility {
    VISIBLE, INVISIBLE, GONE
}
