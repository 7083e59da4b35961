/*
 * Adds nothing to NodeSerializer, which delegates serialize to ModelSerializer.
 */
package app.model;

public final class PairJsonEncoder2Serializer extends NodeSerializer {
}
