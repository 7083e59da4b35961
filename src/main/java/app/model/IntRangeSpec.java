/*
 * Wraps a raw List of items with minCount and maxCount, both null until assigned, and serializes
 * through the registry.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;

public final class IntRangeSpec implements JsonSerializable {

    public final List items;
    public Integer minCount;
    public Integer maxCount;

    /**
     * Stores the caller's list reference rather than a copy, so later changes to that list show up
     * in this spec.
     */
    public IntRangeSpec(List items) {
        this.items = items;
    }

    @Override
    public final JSONObject toJson() {
        return ((IntRangeSpecSerializer) SerializerRegistry.serializers.intRangeSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
