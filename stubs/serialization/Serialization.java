// Stand-in for the host library's serializer table: one lazily made serializer per model type, found by its class name in app.model, and the context they are given.
package serialization;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class Serialization {
    /**
     * The context handed to every serializer; it limits no value.
     */
    public static final core.Registry registry = value -> true;
    public static final Serializers serializers = new Serializers();

    private Serialization() {
    }

    public static final class Serializers {
        public final Lazy<Object> abstractJsonNodeSerializer = of("AbstractJsonNodeSerializer");
        public final Lazy<Object> abstractPartNodeSerializer = of("AbstractPartNodeSerializer");
        public final Lazy<Object> abstractPayloadSpecSerializer = of("AbstractPayloadSpecSerializer");
        public final Lazy<Object> abstractSpecBSerializer = of("AbstractSpecBSerializer");
        public final Lazy<Object> abstractSpecCSerializer = of("AbstractSpecCSerializer");
        public final Lazy<Object> abstractSpecSerializer = of("AbstractSpecSerializer");
        public final Lazy<Object> cachedIdJsonEncoderSerializer = of("CachedIdJsonEncoderSerializer");
        public final Lazy<Object> configuredSpecSerializer = of("ConfiguredSpecSerializer");
        public final Lazy<Object> decadeJsonEncoderSerializer = of("DecadeJsonEncoderSerializer");
        public final Lazy<Object> dualFloatJsonEncoderSerializer = of("DualFloatJsonEncoderSerializer");
        public final Lazy<Object> dualValueJsonEncoderSerializer = of("DualValueJsonEncoderSerializer");
        public final Lazy<Object> eightPartJsonEncoderSerializer = of("EightPartJsonEncoderSerializer");
        public final Lazy<Object> elevenFieldSpecSerializer = of("ElevenFieldSpecSerializer");
        public final Lazy<Object> emptyJsonEncoderSerializer = of("EmptyJsonEncoderSerializer");
        public final Lazy<Object> fiftyOneFieldSpecSerializer = of("FiftyOneFieldSpecSerializer");
        public final Lazy<Object> fiveFieldSpecSerializer = of("FiveFieldSpecSerializer");
        public final Lazy<Object> floatJsonEncoderSerializer = of("FloatJsonEncoderSerializer");
        public final Lazy<Object> fortyFiveFieldSpecSerializer = of("FortyFiveFieldSpecSerializer");
        public final Lazy<Object> fourFieldSpecSerializer = of("FourFieldSpecSerializer");
        public final Lazy<Object> indexedListJsonEncoderSerializer = of("IndexedListJsonEncoderSerializer");
        public final Lazy<Object> intRangeSpecSerializer = of("IntRangeSpecSerializer");
        public final Lazy<Object> jsonWrapperEncoderSerializer = of("JsonWrapperEncoderSerializer");
        public final Lazy<Object> listJsonEncoderSerializer = of("ListJsonEncoderSerializer");
        public final Lazy<Object> namedJsonEncoderSerializer = of("NamedJsonEncoderSerializer");
        public final Lazy<Object> pairJsonEncoder2Serializer = of("PairJsonEncoder2Serializer");
        public final Lazy<Object> pairJsonEncoderSerializer = of("PairJsonEncoderSerializer");
        public final Lazy<Object> pairRefJsonEncoderSerializer = of("PairRefJsonEncoderSerializer");
        public final Lazy<Object> pairSpecBSerializer = of("PairSpecBSerializer");
        public final Lazy<Object> pairSpecCSerializer = of("PairSpecCSerializer");
        public final Lazy<Object> pairSpecSerializer = of("PairSpecSerializer");
        public final Lazy<Object> quadJsonEncoderSerializer = of("QuadJsonEncoderSerializer");
        public final Lazy<Object> quadRefJsonEncoderSerializer = of("QuadRefJsonEncoderSerializer");
        public final Lazy<Object> quintFieldSpecSerializer = of("QuintFieldSpecSerializer");
        public final Lazy<Object> selfJsonEncoderSerializer = of("SelfJsonEncoderSerializer");
        public final Lazy<Object> selfRefJsonEncoderSerializer = of("SelfRefJsonEncoderSerializer");
        public final Lazy<Object> shapeJsonEncoderSerializer = of("ShapeJsonEncoderSerializer");
        public final Lazy<Object> singleFieldSpecSerializer = of("SingleFieldSpecSerializer");
        public final Lazy<Object> singleRefJsonEncoder2Serializer = of("SingleRefJsonEncoder2Serializer");
        public final Lazy<Object> singleRefJsonEncoder3Serializer = of("SingleRefJsonEncoder3Serializer");
        public final Lazy<Object> singleRefJsonEncoder4Serializer = of("SingleRefJsonEncoder4Serializer");
        public final Lazy<Object> singleRefJsonEncoder5Serializer = of("SingleRefJsonEncoder5Serializer");
        public final Lazy<Object> singleRefJsonEncoder6Serializer = of("SingleRefJsonEncoder6Serializer");
        public final Lazy<Object> singleRefJsonEncoderSerializer = of("SingleRefJsonEncoderSerializer");
        public final Lazy<Object> singleValueJsonEncoderSerializer = of("SingleValueJsonEncoderSerializer");
        public final Lazy<Object> singleValueSpecBSerializer = of("SingleValueSpecBSerializer");
        public final Lazy<Object> singleValueSpecSerializer = of("SingleValueSpecSerializer");
        public final Lazy<Object> sixFieldSpecSerializer = of("SixFieldSpecSerializer");
        public final Lazy<Object> slotSpecSerializer = of("SlotSpecSerializer");
        public final Lazy<Object> textSpecSerializer = of("TextSpecSerializer");
        public final Lazy<Object> tripleFieldSpecSerializer = of("TripleFieldSpecSerializer");
        public final Lazy<Object> valueWrapperSerializer = of("ValueWrapperSerializer");

        private static Lazy<Object> of(String name) {
            return LazyKt.lazy(() -> {
                try {
                    return Class.forName("app.model." + name).getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e);
                }
            });
        }
    }
}
