package net.evsavo.report.data.conditional;

/**
 * Marks the location of the if block in relation to the foreach block
 *
 */
public enum PlacementType {
    BEFORE , BEFORE_COLUMNS , AFTER ,NESTED ;

    /**
     * Returns a fresh array each time, so callers may change it without affecting the enum.
     */
    public static PlacementType[] copyValues() {
        return values().clone();
    }

    public static PlacementType fromName(String name) {
        // Throws IllegalArgumentException for names that are not exact constant names.
        return Enum.valueOf(PlacementType.class,name);
    }
}
