/*
 * Inherits only ModelSerializer's static serialize; it declares nothing of its own.
 */
package app.model;

public final class NamedJsonEncoderSerializer extends ModelSerializer {
}
