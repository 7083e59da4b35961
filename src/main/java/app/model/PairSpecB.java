/*
 * Has the same two-Expression shape as PairSpec but is resolved through its own serializer entry,
 * and BindingWrapperD wraps this type.
 */
package app.model;

import expression.Expression;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;
import serialization.PropertyHolder;

public final class PairSpecB implements JsonSerializable, PropertyHolder {

    public final Expression first;

    public final Expression second;

    /**
     * Both arguments are stored as given, with no null checks. Because they share a type, swapping
     * them compiles without complaint.
     */
    public PairSpecB(Expression first, Expression second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final JSONObject toJson() {
        return ((PairSpecBSerializer) SerializerRegistry.serializers.pairSpecBSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
