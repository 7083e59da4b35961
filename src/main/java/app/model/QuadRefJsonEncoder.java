package app.model;

import org.json.JSONObject;

public final class QuadRefJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField first;
    public final templates.TemplateField second;
    public final templates.TemplateField third;
    public final templates.TemplateField fourth;

    /**
     * Four arguments of one type are stored in order; a swapped call compiles and goes unnoticed.
     */
    public QuadRefJsonEncoder(templates.TemplateField first, templates.TemplateField second, templates.TemplateField third, templates.TemplateField fourth) {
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
        QuadRefJsonEncoderSerializer serializer = (QuadRefJsonEncoderSerializer) serialization.Serialization.serializers.quadRefJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Null check on the serializer, since the static serialize ignores the instance.
        serializer.getClass();
        return QuadRefJsonEncoderSerializer.serialize(registry, this);
    }
}
