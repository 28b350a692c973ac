package net.evsavo.report.data.logic;

/**
 * Result of an iteration step.
 */
public enum IterationResult {
    /**
     * Outcome of one iteration step.
     */
    CONTINUE,
    SKIP,
    SKIP_TENTATIVE
}
