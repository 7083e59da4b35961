package app.model;

import com.google.android.gms.internal.measurement.v1_2;

public abstract class DefaultEnumStyles {

    /**
     * Same four arguments as DefaultStyles.defaultPadding, but a separate object.
     */
    public static final Animation defaultValues = new Animation(
            v1_2.e(Long.valueOf(100L)),
            v1_2.e(Double.valueOf(0.6)),
            v1_2.e(AnimationName.FADE),
            v1_2.e(Double.valueOf(1.0))
    );

    public static final expressions.ConstantExpression defaultScale = v1_2.e(1.0);

    public static final expressions.ConstantExpression defaultStartEnum = v1_2.e(HorizontalAlignment.START);
    public static final expressions.ConstantExpression defaultTopEnum = v1_2.e(VerticalAlignment.TOP);

    /**
     * All three transform values are null, matching DefaultStyles.defaultTransform.
     */
    public static final TransformSpec defaultFactory = new TransformSpec(new TransformValues(null, null, null));

    public static final expressions.ConstantExpression defaultVisible = v1_2.e(Visibility.VISIBLE);

    public static final CornerSpec defaultCornerSpec = new CornerSpec(new CornerValues(null));

    /**
     * Lists every HorizontalAlignment constant in declaration order, so new constants are included
     * automatically.
     */
    public static final core.Registry startEnumSpec =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(HorizontalAlignment.values()), AlignmentTypeChecks.horizontalAlignmentCheck);

    public static final core.Registry topEnumSpec =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(VerticalAlignment.values()), AlignmentTypeChecks.verticalAlignmentCheck);

    /**
     * Same value list as startEnumSpec, checked with contentHorizontalAlignmentCheck instead.
     */
    public static final core.Registry startEnumSpec2 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(HorizontalAlignment.values()), AlignmentTypeChecks.contentHorizontalAlignmentCheck);

    /**
     * Same value list as topEnumSpec, checked with contentVerticalAlignmentCheck instead.
     */
    public static final core.Registry topEnumSpec2 =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(VerticalAlignment.values()), AlignmentTypeChecks.contentVerticalAlignmentCheck);

    public static final core.Registry visibleEnumSpec =
            types.TypeHelpers.fromValues(collections.ArrayHelpers.fromArray(Visibility.values()), AlignmentTypeChecks.visibilityCheck);

    /**
     * Groups that share index 5 are still separate objects.
     */
    public static final ValueCheckGroup factory1 = new ValueCheckGroup(4);
    public static final ListCheckGroup factory2 = new ListCheckGroup(5);
    public static final ActionGroup factory3 = new ActionGroup(5);
    public static final ValueCheckGroup factory4 = new ValueCheckGroup(5);
    public static final ListCheckGroup factory5 = new ListCheckGroup(6);
}
