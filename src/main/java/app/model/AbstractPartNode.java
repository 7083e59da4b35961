package app.model;

import org.json.JSONObject;

/**
 * toJson is final, so subclasses such as HolderNode cannot change their JSON form.
 */
public abstract class AbstractPartNode implements json.JsonWritable, json.JsonTemplate {
    @Override
    public final JSONObject toJson() {
        AbstractPartNodeSerializer serializer = (AbstractPartNodeSerializer) serialization.Serialization.serializers.abstractPartNodeSerializer.getValue();
        return serializer.serialize(serialization.Serialization.registry, this);
    }
}
