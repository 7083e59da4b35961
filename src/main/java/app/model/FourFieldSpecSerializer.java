/*
 * Adds nothing to NodeSerializer, which delegates serialize to ModelSerializer.
 */
package app.model;

public final class FourFieldSpecSerializer extends NodeSerializer {
}
