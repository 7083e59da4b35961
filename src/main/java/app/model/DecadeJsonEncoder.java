package app.model;

import org.json.JSONObject;

/**
 * Carries ten template fields; output comes from DecadeJsonEncoderSerializer.
 */
public final class DecadeJsonEncoder implements json.JsonWritable, json.JsonTemplate {
    public final templates.TemplateField first;
    public final templates.TemplateField second;
    public final templates.TemplateField third;
    public final templates.TemplateField fourth;
    public final templates.TemplateField fifth;
    public final templates.TemplateField sixth;
    public final templates.TemplateField seventh;
    public final templates.TemplateField eighth;
    public final templates.TemplateField ninth;
    public final templates.TemplateField tenth;

    /**
     * All ten arguments share a type and are assigned in parameter order, so a swapped call still
     * compiles.
     */
    public DecadeJsonEncoder(templates.TemplateField first, templates.TemplateField second, templates.TemplateField third, templates.TemplateField fourth, templates.TemplateField fifth, templates.TemplateField sixth, templates.TemplateField seventh, templates.TemplateField eighth, templates.TemplateField ninth, templates.TemplateField tenth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.seventh = seventh;
        this.eighth = eighth;
        this.ninth = ninth;
        this.tenth = tenth;
    }

    /**
     * Builds the JSONObject of this encoder.
     */
    @Override
    public final JSONObject toJson() {
        DecadeJsonEncoderSerializer serializer = (DecadeJsonEncoderSerializer) serialization.Serialization.serializers.decadeJsonEncoderSerializer.getValue();
        core.Registry registry = serialization.Serialization.registry;
        // Instance call, so a null serializer throws NullPointerException here.
        return serializer.serialize(registry, this);
    }
}
