/*
 * Inherits NodeSerializer as is; output comes from ModelSerializer's field walk.
 */
package app.model;

public final class FiftyOneFieldSpecSerializer extends NodeSerializer {
}
