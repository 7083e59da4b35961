/*
 * Inherits only ModelSerializer's static serialize; it declares nothing of its own.
 */
package app.model;

public final class SelfRefJsonEncoderSerializer extends ModelSerializer {
}
