/*
 * Adds nothing to ModelSerializer, whose static serialize writes public instance fields.
 */
package app.model;

public final class DualFloatJsonEncoderSerializer extends ModelSerializer {
}
