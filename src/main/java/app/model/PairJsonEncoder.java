package app.model;

import org.json.JSONObject;

public final class PairJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField start;
    public final templates.TemplateField end;

    /**
     * Stores both fields as given; neither is checked for null.
     */
    public PairJsonEncoder(templates.TemplateField start, templates.TemplateField end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public final JSONObject toJson() {
        PairJsonEncoderSerializer serializer = (PairJsonEncoderSerializer) serialization.Serialization.serializers.pairJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Null check only: serialize is static, so a null serializer would otherwise pass
        // unnoticed.
        serializer.getClass();
        return PairJsonEncoderSerializer.serialize(registry, this);
    }
}
