package app.model;

import org.json.JSONObject;

public final class SingleValueJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField value;

    /**
     * Stores the field as given; a null value is not rejected here.
     */
    public SingleValueJsonEncoder(templates.TemplateField value) {
        this.value = value;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        SingleValueJsonEncoderSerializer serializer = (SingleValueJsonEncoderSerializer) serialization.Serialization.serializers.singleValueJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Throws NullPointerException on a null serializer, which the static call below would not.
        serializer.getClass();
        return SingleValueJsonEncoderSerializer.serialize(registry, this);
    }
}
