package net.evsavo.report.data.logic;

/**
 * Placement of a logic tag relative to a group.
 *
 */
public enum Placement {
    /**
     * Positions of a logic tag relative to a foreach group.
     */
    BEFORE,

    BEFORE_COLUMNS,

    AFTER,

    NESTED
}
