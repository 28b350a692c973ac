package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements a long literal value.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.LongLiteral
 * </pre>
 * <p/>
 * These appear in equations as values like "1000". They are a child class of
 * {@link Expression} because they evaluate to
 * themselves. This is their only content.
 * <p/>
 *
 */

public class LongLiteral extends Expression {
    /** the long value of this literal */
    long value;

    /** the string version of this value */
    public String sourceText;

    // constructor
    public LongLiteral(Long val) {
        // Auto-unboxing, so a null Long throws NullPointerException; sourceText stays null for
        // this constructor.
        value = val;
    }

    /** constructor */
    public LongLiteral(String val) {
        sourceText = val;
        // Throws NumberFormatException on text that is not a valid long.
        value = Long.parseLong(val);
    }

    /** negate the current value */
    @Override
    public void negate() {
        // Long.MIN_VALUE stays unchanged when negated, because of overflow; sourceText is not
        // updated.
        value = -value;
    }

    @Override
    public boolean isNumeric() {
        return true;
    }

    // This is defined in the Token base class.
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) {
        // Autoboxed to a Long, so equations see the current value after any negate.
        return (value);
    }

    @Override
    public String toString() {
        return (Long.toString(value));
    }
}
