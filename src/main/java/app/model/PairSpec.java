/*
 * Holds two Expression values fixed at construction and serializes them through the registry
 * serializer for this exact class.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class PairSpec implements JsonSerializable, PropertyHolder {

    public final Expression first;

    public final Expression second;

    /**
     * Both arguments are stored as given, without null checks. first and second share a type, so
     * getting the order right is up to the caller.
     */
    public PairSpec(Expression first, Expression second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final JSONObject toJson() {
        return ((PairSpecSerializer) SerializerRegistry.serializers.pairSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
