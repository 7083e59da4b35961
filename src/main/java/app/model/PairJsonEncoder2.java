package app.model;

import org.json.JSONObject;

public final class PairJsonEncoder2 implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField first;
    public final templates.TemplateField second;

    /**
     * Both parameters share a type, so a swapped call compiles and stores them reversed.
     */
    public PairJsonEncoder2(templates.TemplateField first, templates.TemplateField second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        PairJsonEncoder2Serializer serializer = (PairJsonEncoder2Serializer) serialization.Serialization.serializers.pairJsonEncoder2Serializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // A null serializer throws NullPointerException here.
        return serializer.serialize(registry, this);
    }
}
