package app.model;

import org.json.JSONObject;

public final class SingleRefJsonEncoder6 implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField ref;

    public SingleRefJsonEncoder6(templates.TemplateField ref) {
        // Stores ref as given; null is not rejected.
        this.ref = ref;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        SingleRefJsonEncoder6Serializer serializer = (SingleRefJsonEncoder6Serializer) serialization.Serialization.serializers.singleRefJsonEncoder6Serializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Throws NullPointerException on a null serializer, since serialize below is static.
        serializer.getClass();
        return SingleRefJsonEncoder6Serializer.serialize(registry, this);
    }
}
