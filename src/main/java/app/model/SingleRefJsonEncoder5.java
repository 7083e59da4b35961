package app.model;

import org.json.JSONObject;

public final class SingleRefJsonEncoder5 implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField ref;

    public SingleRefJsonEncoder5(templates.TemplateField ref) {
        // Stores ref as given; null is not rejected.
        this.ref = ref;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        SingleRefJsonEncoder5Serializer serializer = (SingleRefJsonEncoder5Serializer) serialization.Serialization.serializers.singleRefJsonEncoder5Serializer.getValue();
        // Instance call, so a null serializer throws NullPointerException.
        return serializer.serialize(serialization.Serialization.registry, this);
    }
}
