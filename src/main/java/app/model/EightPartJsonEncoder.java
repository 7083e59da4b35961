package app.model;

import org.json.JSONObject;

/**
 * Carries eight template fields; output comes from EightPartJsonEncoderSerializer.
 */
public final class EightPartJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField first;
    public final templates.TemplateField second;
    public final templates.TemplateField third;
    public final templates.TemplateField fourth;
    public final templates.TemplateField fifth;
    public final templates.TemplateField sixth;
    public final templates.TemplateField seventh;
    public final templates.TemplateField eighth;

    /**
     * All arguments share one type and are assigned in parameter order, so a swapped call compiles
     * but fills the wrong fields.
     */
    public EightPartJsonEncoder(templates.TemplateField first, templates.TemplateField second, templates.TemplateField third, templates.TemplateField fourth, templates.TemplateField fifth, templates.TemplateField sixth, templates.TemplateField seventh, templates.TemplateField eighth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.seventh = seventh;
        this.eighth = eighth;
    }

    @Override
    public final JSONObject toJson() {
        EightPartJsonEncoderSerializer serializer = (EightPartJsonEncoderSerializer) serialization.Serialization.serializers.eightPartJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Instance call, so a null serializer throws NullPointerException here.
        return serializer.serialize(registry, this);
    }
}
