package app.model;

import java.util.function.Predicate;

/**
 * Type checks for the enum registries of DefaultEnumStyles. Those registries list
 * HorizontalAlignment and VerticalAlignment for the content alignments too, so the content checks
 * take the same types.
 */
public abstract class AlignmentTypeChecks {
    public static final Predicate<Object> horizontalAlignmentCheck = HorizontalAlignment.class::isInstance;
    public static final Predicate<Object> verticalAlignmentCheck = VerticalAlignment.class::isInstance;
    public static final Predicate<Object> contentHorizontalAlignmentCheck = HorizontalAlignment.class::isInstance;
    public static final Predicate<Object> contentVerticalAlignmentCheck = VerticalAlignment.class::isInstance;
    public static final Predicate<Object> visibilityCheck = Visibility.class::isInstance;
}
