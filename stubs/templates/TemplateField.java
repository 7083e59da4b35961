// Stand-in for the host library's template field: a value given in place, or a reference by name.
package templates;

public final class TemplateField {
    public final Object value;
    public final String reference;

    private TemplateField(Object value, String reference) {
        this.value = value;
        this.reference = reference;
    }

    public static TemplateField ofValue(Object value) {
        return new TemplateField(value, null);
    }

    public static TemplateField ofReference(String reference) {
        return new TemplateField(null, reference);
    }
}
