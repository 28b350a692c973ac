package net.evsavo.report.data.foreach;

/**
 * Indicates how the contents of a foreach group are added.
 */
public enum ForeachAddMode {
    ADD_ALL,
    ADD_NO_BODY,
    SKIP_TILL_FOREACH,
    SKIP;

    /**
     * Returns a copy, so callers cannot change the shared values array.
     */
    public static ForeachAddMode[] copyValues() {
        return values().clone();
    }

    public static ForeachAddMode fromName(String name) {
        // Throws IllegalArgumentException for an unknown name, since the match is exact and
        // case-sensitive.
        return Enum.valueOf(ForeachAddMode.class, name);
    }
}
