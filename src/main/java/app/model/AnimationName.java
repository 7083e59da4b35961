/*
 * Single-constant enum; ModelSerializer writes it lowercased as fade.
 */
package app.model;

public enum AnimationName {
    FADE
}
