/*
 * Unit tests for the JSON encoding of model nodes, the unwrap and payload accessors of wrapper
 * types, and the enum registries in DefaultStyles and DefaultEnumStyles. The JSON tests build a
 * node, call toJson and check each key, each value's type and the key count, so an extra or
 * missing field fails. The accessor tests check that the inner object comes back as the same
 * instance, and that an anonymous subclass matching no branch throws. The registry test runs every
 * listed registry against every constant of eight enum types.
 */
package app.model;

import static com.google.android.gms.internal.measurement.v1_2.e;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import templates.TemplateField;

public class ModelJsonTest {

    @Test
    public void fieldSpecWritesExpressionValuesUnderFieldNames() throws Exception {
        // The fourth argument is null and the expected key count is 3, so a null field is left out
        // of the JSON rather than written as JSON null.
        JSONObject json = new FourFieldSpec(e(3L), e(Visibility.GONE), e("a"), null).toJson();

        // Comparing with 3L compares boxed objects, so this also checks that the value is stored
        // as a Long and not an Integer.
        assertEquals(3L, json.get("first"));
        assertEquals("gone", json.get("second"));
        assertEquals("a", json.get("third"));
        assertEquals(3, json.length());
    }

    @Test
    public void wrapperWritesItsInnerNodeAsThatNodesJson() throws Exception {
        // A mix of value fields and one reference field; the reference is written as its name
        // string, as the check on second shows.
        QuadRefJsonEncoder inner = new QuadRefJsonEncoder(TemplateField.ofValue(e(1.5)),
                TemplateField.ofReference("size"), TemplateField.ofValue("x"), null);

        JSONObject json = new BindingWrapperE(inner).toJson().getJSONObject("inner");

        // Equal strings prove that the wrapper embeds exactly what the inner encoder produces on
        // its own.
        assertEquals(inner.toJson().toString(), json.toString());
        assertEquals(1.5, json.get("first"));
        assertEquals("size", json.get("second"));
        assertEquals("x", json.get("third"));
        assertEquals(3, json.length());
    }

    @Test
    public void templateEncoderWritesValueOrReference() throws Exception {
        JSONObject json = new PairJsonEncoder(TemplateField.ofValue(e(HorizontalAlignment.START)),
                TemplateField.ofReference("end_ref")).toJson();

        // An enum value is written as its lowercase name and a reference as its name, so both
        // appear under the same kind of key.
        assertEquals("start", json.get("start"));
        assertEquals("end_ref", json.get("end"));
    }

    @Test
    public void valueNodeAndListsNestTheirContent() throws Exception {
        IntRangeSpec range = new IntRangeSpec(Arrays.asList(e(1L), new SingleFieldSpec(e(true))));
        // minCount is set after construction and must still appear next to items in the value
        // object.
        range.minCount = 2;

        JSONObject json = new AlphaValueNode(range).toJson().getJSONObject("value");

        // Each item keeps its own shape: the number stays a bare number, and the SingleFieldSpec
        // becomes its own object under value.
        assertEquals("[1,{\"value\":true}]", json.getJSONArray("items").toString());
        assertEquals(2, json.get("minCount"));
        assertEquals(2, json.length());
        // An ItemContent with nothing set encodes to an empty object under item.
        assertEquals("{\"item\":{}}", new ItemNode(new ItemContent()).toJson().toString());
    }

    @Test
    public void unwrapReturnsTheSubclassValue() {
        NodeValue value = new NodeValue();

        // assertSame rather than assertEquals: unwrap must hand back the very instance that was
        // given to the constructor.
        assertSame(value, new ValueNode(value).unwrap());
        assertSame(value, new PiValueNode(value).unwrap());
        // An anonymous ValueWrapper matches none of the known subclasses, so unwrap throws instead
        // of returning null.
        assertThrows(errors.NoMatchingBranchException.class, () -> new ValueWrapper() { }.unwrap());
    }

    @Test
    public void getPayloadReturnsInnerOfBothWrappers() {
        PayloadSpec payload = new PayloadSpec();
        AlternatePayloadSpec alternate = new AlternatePayloadSpec();

        assertSame(payload, new BindingWrapperB(payload).getPayload());
        assertSame(alternate, new BindingWrapperF(alternate).getPayload());
        // The same rule for payloads: an anonymous AbstractPayloadSpec has no matching type, so
        // getPayload throws UnmatchedTypeException.
        assertThrows(errors.UnmatchedTypeException.class, () -> new AbstractPayloadSpec() { }.getPayload());
    }

    @Test
    public void enumRegistriesAcceptExactlyTheirEnumsValues() {
        // Each row pairs a registry with the one enum type it should accept.
        Object[][] cases = {
                {DefaultStyles.defaultEnumSpec1, HorizontalAlignment.class},
                {DefaultStyles.defaultEnumSpec2, VerticalAlignment.class},
                {DefaultStyles.defaultEnumSpec3, ContentHorizontalAlignment.class},
                {DefaultStyles.defaultEnumSpec4, ContentVerticalAlignment.class},
                {DefaultStyles.defaultEnumSpec5, WrapMode.class},
                {DefaultStyles.defaultEnumSpec6, Orientation.class},
                {DefaultStyles.defaultEnumSpec7, Visibility.class},
                {DefaultEnumStyles.startEnumSpec, HorizontalAlignment.class},
                {DefaultEnumStyles.topEnumSpec, VerticalAlignment.class},
                {DefaultEnumStyles.startEnumSpec2, HorizontalAlignment.class},
                {DefaultEnumStyles.topEnumSpec2, VerticalAlignment.class},
                {DefaultEnumStyles.visibleEnumSpec, Visibility.class},
        };
        // LayoutMode appears in no row, so every registry must reject all of its constants.
        Class<?>[] enums = {HorizontalAlignment.class, VerticalAlignment.class, ContentHorizontalAlignment.class,
                ContentVerticalAlignment.class, WrapMode.class, Orientation.class, Visibility.class, LayoutMode.class};
        for (Object[] c : cases) {
            core.Registry registry = (core.Registry) c[0];
            for (Class<?> type : enums) {
                for (Object value : type.getEnumConstants()) {
                    // The registry must accept a value exactly when the value's enum is the row's
                    // enum; the message names the class and the value, so a failure shows which
                    // pair went wrong.
                    assertEquals(c[1] + " " + value, type == c[1], registry.accepts(value));
                }
            }
        }
    }
}
