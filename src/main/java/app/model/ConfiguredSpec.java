/*
 * Pairs a source field reference and a target field reference with options, and serializes them
 * through the registry. cachedId stays null until some caller assigns it.
 */
package app.model;

import fields.FieldRef;
import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;

public final class ConfiguredSpec implements JsonSerializable {

    public final FieldRef source;

    public final FieldRef target;

    public final Options options;
    public Integer cachedId;

    /**
     * Stores options before target, which changes nothing because each step is a plain reference
     * store. No argument is checked for null.
     */
    public ConfiguredSpec(FieldRef source, FieldRef target, Options options) {
        this.source = source;
        this.options = options;
        this.target = target;
    }

    @Override
    public final JSONObject toJson() {
        return ((ConfiguredSpecSerializer) SerializerRegistry.serializers.configuredSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
