/*
 * Holds a string exposed through getText from TextHolder and serialized through the registry.
 * cachedId starts null.
 */
package app.model;

import org.json.JSONObject;
import registry.SerializerRegistry;
import serialization.JsonSerializable;

public final class TextSpec implements JsonSerializable, TextHolder {

    public final String text;
    public Integer cachedId;

    public TextSpec(String text) {
        this.text = text;
    }

    /**
     * Returns the stored reference itself, so a null text passed to the constructor comes back as
     * null.
     */
    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final JSONObject toJson() {
        return ((TextSpecSerializer) SerializerRegistry.serializers.textSpecSerializer.getValue()).serialize(SerializerRegistry.context, this);
    }
}
