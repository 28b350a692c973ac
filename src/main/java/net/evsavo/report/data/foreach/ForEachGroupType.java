/*
 * Lists the four kinds of foreach group, with a lookup by exact constant name that throws
 * IllegalArgumentException for unknown names.
 */
package net.evsavo.report.data.foreach;

/**
 * Kinds of foreach group processing.
 */
public enum ForEachGroupType {
    LEGACY,
    ROW,
    ROW_BLOCK,
    COLUMN;

    public static ForEachGroupType[] getValues() {
        return ForEachGroupType.values().clone();
    }

    public static ForEachGroupType fromName(String name) {
        return Enum.valueOf(ForEachGroupType.class, name);
    }
}
