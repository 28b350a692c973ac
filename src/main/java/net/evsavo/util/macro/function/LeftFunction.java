package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the Excel(tm) "LEFT" function.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.LeftFunction
 * </pre>
 * <p/>
 * This function returns the leftmost characters of a String.
 * <p/>
 *
 */
public class LeftFunction extends Function {
    /**
     * Create a new <code>LeftFunction</code> filling in the documentation.
     */
    public LeftFunction() {
        super(1);
        name = "LEFT";
        syntax = "LEFT(text,num_chars)";
        description = "Returns the characters from the right of a text string, given a length.";
        paramCount = 2;
        paramNames = new String[]{"Text", "Num_chars"};
        paramDescriptions = new String[]{
                "is the text string from which you want to extract characters.",
                "specifies how many characters to return from the right of Text."};
        paramTypes = new String[]{"text", "number"};
        category = "Text";
    }

    /**
     * Return whether this function is volatile (it changes value without being given a new value).
     * <p/>
     * Subclasses override.
     *
     * @return whether this function is volatile
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * This internal routine actually calculates the value for the function.
     *
     * @param topNode    Node the equation is being evaluated from. Can be null.
     * @param nodeStack  Stack of nodes we are in (top is rightmost) when the equation was started (in case we reference
     *                   a higher level). Can be null.
     * @param locale     Localization information to use.
     * @param properties Properties to use.
     * @return Function value. Normally a String, Number or Boolean, or
     * one of the special Excel error values. May be an Object array or
     * RangeToken if returnsArray() is true.
     * @throws EquationException
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        int nchars;

        // With one argument, num_chars defaults to 1, as set below.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for RIGHT()", 1);

        // Never reached, because the check above already throws on zero children.
        if (children.size() < 1)
            return new Object[]{"#N/A"};
        Token token1 = getChild(0);
        // Both arguments are asked for their string value before being evaluated.
        token1.setUseStringValue(true);
        Object objectStringArray = token1.evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        String targetString = objectStringArray.toString();

        if (children.size() == 2) {
            Token token2 = getChild(1);
            token2.setUseStringValue(true);
            Object objectStartIndexArray = token2.evaluateScalar(topNode, nodeStack, locale, properties);
            // A length that is not a Number gives #N/A, even with string-value mode on.
            if (!(objectStartIndexArray instanceof Number))
                return "#N/A";
            Number len = (Number) objectStartIndexArray;
            // A fractional length is truncated by intValue: 2.9 becomes 2.
            nchars = len.intValue();
        } else {
            nchars = 1;
        }

        // A length past the end is clamped, so LEFT("abc", 10) gives "abc"; a negative length
        // gives #N/A; zero gives "".
        if (nchars > targetString.length())
            nchars = targetString.length();
        else if (nchars < 0)
            return "#N/A";
        return targetString.substring(0, nchars);
    }

}
