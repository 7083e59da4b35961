/*
 * Memberless final class; ModelSerializer.serialize would give it an empty JSON object.
 */
package app.model;

public final class Shape {
}
