package app.model;

import com.google.android.gms.internal.measurement.v1_2;

/**
 * Shared constants built once, when this class is first initialised.
 */
public abstract class DefaultStyles {

    /**
     * Same four arguments as DefaultEnumStyles.defaultValues, but built as a separate instance.
     */
    public static final Animation defaultPadding = new Animation(
            v1_2.e(Long.valueOf(100L)),
            v1_2.e(Double.valueOf(0.6)),
            v1_2.e(AnimationName.FADE),
            v1_2.e(Double.valueOf(1.0))
    );

    public static final expressions.ConstantExpression defaultOpacity = v1_2.e(1.0);
    public static final expressions.ConstantExpression defaultVisible = v1_2.e(Boolean.TRUE);
    public static final expressions.ConstantExpression defaultStart = v1_2.e(ContentHorizontalAlignment.START);
    public static final expressions.ConstantExpression defaultTop = v1_2.e(ContentVerticalAlignment.TOP);

    /**
     * All three transform values are null.
     */
    public static final TransformSpec defaultTransform = new TransformSpec(new TransformValues(null, null, null));

    public static final expressions.ConstantExpression defaultWrap = v1_2.e(WrapMode.NO_WRAP);
    public static final expressions.ConstantExpression defaultOrientation = v1_2.e(Orientation.VERTICAL);

    public static final expressions.ConstantExpression defaultVisibility = v1_2.e(Visibility.VISIBLE);

    /**
     * The single corner value is null.
     */
    public static final CornerSpec defaultCornerSpec = new CornerSpec(new CornerValues(null));

    /**
     * values() lists every constant in declaration order, so a new enum constant joins the spec
     * automatically. Reading LayoutTypeChecks here initialises that class first if needed.
     */
    public static final core.Registry defaultEnumSpec1 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(HorizontalAlignment.values()), LayoutTypeChecks.horizontalAlignmentCheck);

    public static final core.Registry defaultEnumSpec2 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(VerticalAlignment.values()), LayoutTypeChecks.verticalAlignmentCheck);

    public static final core.Registry defaultEnumSpec3 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(ContentHorizontalAlignment.values()), LayoutTypeChecks.contentHorizontalAlignmentCheck);

    public static final core.Registry defaultEnumSpec4 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(ContentVerticalAlignment.values()), LayoutTypeChecks.contentVerticalAlignmentCheck);

    public static final core.Registry defaultEnumSpec5 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(WrapMode.values()), LayoutTypeChecks.wrapModeCheck);

    public static final core.Registry defaultEnumSpec6 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(Orientation.values()), LayoutTypeChecks.orientationCheck);

    public static final core.Registry defaultEnumSpec7 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(Visibility.values()), LayoutTypeChecks.visibilityCheck);

    /**
     * Two objects per index, 20 for the first pair and 21 for the second; each new call makes a
     * distinct object.
     */
    public static final lambdas.IndexedCheck defaultNumberSpec1 = new lambdas.IndexedCheck(20);
    public static final lambdas.IndexedListCheck defaultNumberSpec2 = new lambdas.IndexedListCheck(20);
    public static final lambdas.IndexedAction defaultNumberSpec3 = new lambdas.IndexedAction(21);
    public static final lambdas.IndexedCheck defaultNumberSpec4 = new lambdas.IndexedCheck(21);
}
