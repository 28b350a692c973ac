package net.evsavo.report.data.foreach;

/**
 * Indicates the expansion character of the object the foreach applies to.
 */
public enum ExpansionType {
    /**
     * The constant names are used as the external names by fromName.
     */
    LEGACY,
    ROW,   // expands rows
    ROW_BLOCK,  // expands a block of rows
    COLUMN;   // expands columns

    public static ExpansionType[] copyValues() {
        // Returns a copy, so the shared values array stays unchanged.
        return values().clone();
    }

    public static ExpansionType fromName(String name) {
        return Enum.valueOf(ExpansionType.class, name);
    }
}
