/*
 * Single constant REGULAR, written by ModelSerializer as the string regular.
 */
package app.model;

public enum FontWeight {
    REGULAR
}
