package app.model;

import org.json.JSONObject;

public final class QuadJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField first;
    public final templates.TemplateField second;
    public final templates.TemplateField third;
    public final templates.TemplateField fourth;

    /**
     * Four arguments of one type must follow first-to-fourth order; the compiler cannot catch a
     * swap.
     */
    public QuadJsonEncoder(templates.TemplateField first, templates.TemplateField second, templates.TemplateField third, templates.TemplateField fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        QuadJsonEncoderSerializer serializer = (QuadJsonEncoderSerializer) serialization.Serialization.serializers.quadJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Instance call, so a null serializer throws NullPointerException.
        return serializer.serialize(registry, this);
    }
}
