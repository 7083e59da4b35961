package app.model;

import org.json.JSONObject;

public final class SingleRefJsonEncoder2 implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField ref;

    public SingleRefJsonEncoder2(templates.TemplateField ref) {
        // Stores ref as given; null is not rejected.
        this.ref = ref;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        SingleRefJsonEncoder2Serializer serializer = (SingleRefJsonEncoder2Serializer) serialization.Serialization.serializers.singleRefJsonEncoder2Serializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Throws NullPointerException on a null serializer, since serialize below is static.
        serializer.getClass();
        return SingleRefJsonEncoder2Serializer.serialize(registry, this);
    }
}
