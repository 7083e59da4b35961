package app.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared body of every serializer in the registries: writes a node's public instance fields under
 * their own names. Null fields are left out.
 */
public abstract class ModelSerializer {

    public static JSONObject serialize(core.Registry registry, Object node) {
        JSONObject json = new JSONObject();
        for (Field field : node.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = toJsonValue(registry, field.get(node));
                if (value != null) {
                    json.put(field.getName(), value);
                }
            } catch (IllegalAccessException | JSONException e) {
                throw new IllegalStateException(field.getName(), e);
            }
        }
        return json;
    }

    /**
     * An expression is written as its value, a template field as its value or its reference, a
     * node with its own toJson through it, and any other object by its public fields.
     */
    private static Object toJsonValue(core.Registry registry, Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof expression.Expression) {
            return toJsonValue(registry, ((expression.Expression) value).getValue());
        }
        if (value instanceof templates.TemplateField) {
            templates.TemplateField field = (templates.TemplateField) value;
            return field.reference != null ? field.reference : toJsonValue(registry, field.value);
        }
        if (value instanceof json.JsonWritable) {
            return ((json.JsonWritable) value).toJson();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name().toLowerCase(Locale.ROOT);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(registry, item));
            }
            return array;
        }
        return serialize(registry, value);
    }
}
