package app.model;

import org.json.JSONObject;

public final class SingleRefJsonEncoder4 implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField ref;

    public SingleRefJsonEncoder4(templates.TemplateField ref) {
        // Stores ref as given; null is not rejected.
        this.ref = ref;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        SingleRefJsonEncoder4Serializer serializer = (SingleRefJsonEncoder4Serializer) serialization.Serialization.serializers.singleRefJsonEncoder4Serializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Throws NullPointerException on a null serializer, since serialize below is static.
        serializer.getClass();
        return SingleRefJsonEncoder4Serializer.serialize(registry, this);
    }
}
