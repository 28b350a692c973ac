package net.evsavo.report.data.logic;

/**
 * Logic type used to describe the expected layout of a logic group.
 *
 */
public enum LogicType {
    /** Blocks cover content from the start cell to the end cell. */
    CONTENT,
    /** Blocks cover whole rows. */
    ROW,
    /** Blocks cover a rectangular range of cells. */
    BLOCK
}
