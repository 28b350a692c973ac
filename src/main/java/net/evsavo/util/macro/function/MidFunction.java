package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a string that begins in the middle of a string.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.MidFunction
 * </pre>
 * <p/>
 * This function takes a parameter being the string from which the character are to be extracted,
 * the position from where to start and the number of characters to extract
 * <p/>
 *
 */
public class MidFunction extends Function {
    /**
     * Create a new <code>MidFunction</code> filling in the documentation.
     */
    public MidFunction() {
        super(1);
        name = "MID";
        syntax = "MID(text,start_num,num_chars)";
        description = "Returns the characters from the middle of a text string, given a starting position and length.";
        paramCount = 3;
        paramNames = new String[]{"Text", "Start_num", "Num_chars"};
        paramDescriptions = new String[]{
                "is the text string from which you want to extract characters.",
                "is the position of the first character you want to extract. The first character in Text is 1.",
                "specifies how many characters to return from Text."};
        paramTypes = new String[]{"text", "number", "number"};
        category = "Text";
    }

    /**
     * Return whether this function is volatile (it changes value without being given a new value).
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
        if (children.size() == 0)
            throw new EquationException("Missing parameter for substring()", 1);

        // Only exactly three arguments are accepted; others give a one-element #N/A array, not a
        // plain string.
        if (children.size() != 3)
            return new Object[]{"#N/A"};
        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return new Object[]{"#N/A"};
        String targetString = objectStringArray.toString();

        Object objectStartIndexArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(objectStartIndexArray instanceof Number))
            return new
                    Object[]{"#N/A"};
        Number startIndex = (Number) objectStartIndexArray;

        Object objectLengthIndexArray = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(objectLengthIndexArray instanceof Number))
            return new
                    Object[]{"#N/A"};
        Number length = (Number) objectLengthIndexArray;
        // start_num is 1-based; a start past the end gives "".
        if (startIndex.intValue() > targetString.length())
            return "";
        // When start + length runs past the end, the rest from start is returned: MID("hello", 4,
        // 10) gives "lo". A start of 0 or less falls through to the "#N/A" result.
        if ((startIndex.intValue() >= 1) && (startIndex.intValue() <= targetString.length()) && (startIndex.intValue() + length.intValue() > targetString.length()))
            return (targetString.substring(startIndex.intValue() - 1));
        if ((startIndex.intValue() >= 1) && (length.intValue() >= 0))
            return (targetString.substring(startIndex.intValue() - 1, length.intValue() + startIndex.intValue() - 1));
        return "#N/A";
    }

}
