package net.evsavo.util.macro.function;

/**
 * Generic behavior for a comparison operator.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.ComparisonOperator
 * </pre>
 * <p/>
 * Comparison operators like "&lt;" and "=" compare two values and return a Boolean value.
 * <p/>
 *
 */
public abstract class ComparisonOperator extends Token {
    /**
     * Create a new comparison operator.
     *
     * @param priority the priority (order of operations) of this
     *                 operator. Higher priority operators are those
     *                 that bind more tightly to their operands.
     */
    public ComparisonOperator(int priority) {
        // Priority 4 is shared with the other comparison operators here, so they bind the same.
        super(priority);
    }

    protected static Object nullToFalse(Object x) {
        // Lets a missing value act as a boolean false rather than a null.
        if (x == null)
            return (java.lang.Boolean.FALSE);
        return (x);
    }
}
