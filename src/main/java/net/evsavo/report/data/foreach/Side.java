package net.evsavo.report.data.foreach;

/** Left or right side. */
public enum Side {
    /**
     * The two sides of a range.
     */
    LEFT,
    RIGHT
}
