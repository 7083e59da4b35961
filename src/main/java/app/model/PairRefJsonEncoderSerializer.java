/*
 * Inherits NodeSerializer as is; output comes from ModelSerializer's field walk.
 */
package app.model;

public final class PairRefJsonEncoderSerializer extends NodeSerializer {
}
