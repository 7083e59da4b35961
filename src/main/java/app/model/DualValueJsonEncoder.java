package app.model;

import org.json.JSONObject;

public final class DualValueJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField first;
    public final templates.TemplateField second;

    /**
     * Both parameters share one type, so the compiler cannot catch them passed in swapped order.
     */
    public DualValueJsonEncoder(templates.TemplateField first, templates.TemplateField second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        DualValueJsonEncoderSerializer serializer = (DualValueJsonEncoderSerializer) serialization.Serialization.serializers.dualValueJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Null check on the serializer, since the static serialize call never dereferences it.
        serializer.getClass();
        return DualValueJsonEncoderSerializer.serialize(registry, this);
    }
}
