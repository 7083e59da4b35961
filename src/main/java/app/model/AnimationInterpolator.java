/*
 * Single-constant enum; ModelSerializer writes it lowercased as ease_in_out.
 */
package app.model;

public enum AnimationInterpolator {
    EASE_IN_OUT
}
