package net.evsavo.report.data.foreach;

/**
 * Left or right side of a table block region.
 */
public enum HorizontalSide {
    LEFT, RIGHT;

    public static HorizontalSide[] copyValues() {
        return values().clone();
    }

    /**
     * Throws IllegalArgumentException for any name other than LEFT or RIGHT.
     */
    public static HorizontalSide fromName(String name) {
        return Enum.valueOf(HorizontalSide.class, name);
    }
}
