/*
 * Single constant FADE, written by ModelSerializer as the string fade.
 */
package app.model;

public enum AnimationType {
    FADE
}
