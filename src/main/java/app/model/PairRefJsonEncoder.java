package app.model;

import org.json.JSONObject;

public final class PairRefJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField first;
    public final templates.TemplateField second;

    /**
     * Both parameters share a type, so swapped arguments compile and land in the wrong fields.
     */
    public PairRefJsonEncoder(templates.TemplateField first, templates.TemplateField second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        PairRefJsonEncoderSerializer serializer = (PairRefJsonEncoderSerializer) serialization.Serialization.serializers.pairRefJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Instance call, so a null serializer throws NullPointerException here.
        return serializer.serialize(registry, this);
    }
}
