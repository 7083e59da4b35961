/*
 * Has the same two-Expression shape as PairSpec and PairSpecB, kept distinct by its own class and
 * its own registry serializer entry.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class PairSpecC implements JsonSerializable, PropertyHolder {

    public final Expression first;

    public final Expression second;

    /**
     * Both arguments are stored as given, with no null checks. Because they share a type, swapping
     * them compiles without complaint.
     */
    public PairSpecC(Expression first, Expression second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final JSONObject toJson() {
        return ((PairSpecCSerializer) SerializerRegistry.serializers.pairSpecCSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
