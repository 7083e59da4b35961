/*
 * Seven static predicates, each true just for instances of its enum; null fails every one, because
 * Class.isInstance returns false for null.
 */
package app.model;

import java.util.function.Predicate;

/**
 * Type checks for the enum registries of DefaultStyles, one per enum.
 */
public abstract class LayoutTypeChecks {
    public static final Predicate<Object> horizontalAlignmentCheck = HorizontalAlignment.class::isInstance;
    public static final Predicate<Object> verticalAlignmentCheck = VerticalAlignment.class::isInstance;
    /**
     * Unlike AlignmentTypeChecks, the content checks here test the Content enums, so a
     * HorizontalAlignment value fails them.
     */
    public static final Predicate<Object> contentHorizontalAlignmentCheck = ContentHorizontalAlignment.class::isInstance;
    public static final Predicate<Object> contentVerticalAlignmentCheck = ContentVerticalAlignment.class::isInstance;
    public static final Predicate<Object> wrapModeCheck = WrapMode.class::isInstance;
    public static final Predicate<Object> orientationCheck = Orientation.class::isInstance;
    public static final Predicate<Object> visibilityCheck = Visibility.class::isInstance;
}
