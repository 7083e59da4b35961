// Stand-in for the host library's serializer lookup used by specs: the same table and context as serialization.Serialization.
package registry;

import serialization.Serialization;

public final class SerializerRegistry {
    public static final Serialization.Serializers serializers = Serialization.serializers;
    public static final core.Registry context = Serialization.registry;

    private SerializerRegistry() {
    }
}
