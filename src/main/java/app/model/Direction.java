package app.model;

public enum Direction {
    NORMAL("normal"),
    REVERSED("reversed"),
    ;

    /**
     * Lower-case text for each constant, fixed at construction.
     */
    public final String label;

    Direction(String str) {
        this.label = str;
    }
}
