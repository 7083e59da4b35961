/*
 * Single constant SP, written by ModelSerializer as the string sp.
 */
package app.model;

public enum SizeUnit {
    SP
}
