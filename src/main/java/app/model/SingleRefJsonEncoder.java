package app.model;

import org.json.JSONObject;

public final class SingleRefJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField ref;

    /**
     * Stores ref as given; null is not rejected.
     */
    public SingleRefJsonEncoder(templates.TemplateField ref) {
        this.ref = ref;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        SingleRefJsonEncoderSerializer serializer = (SingleRefJsonEncoderSerializer) serialization.Serialization.serializers.singleRefJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Makes a null serializer throw NullPointerException, since serialize below is static.
        serializer.getClass();
        return SingleRefJsonEncoderSerializer.serialize(registry, this);
    }
}
