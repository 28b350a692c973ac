package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the Excel(tm) "LEN" function.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.LenFunction
 * </pre>
 * <p/>
 * This function returns the number of characters in a String.
 * <p/>
 *
 */
public class LenFunction extends Function {
    /**
     * Create a new <code>LenFunction</code> filling in the documentation.
     */
    public LenFunction() {
        super(1);
        name = "LEN";
        syntax = "LEN(text)";
        description = "Returns the number of characters in a text string.";
        paramCount = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{ "is the text whose length you want to find."};
        paramTypes = new String[]{"text"};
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
        if (children.size() == 0)
            throw new EquationException("Missing parameter for LEN()", 1);

       Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null value gives #N/A rather than 0.
        if (objectStringArray == null)
            return "#N/A";
        String targetStr = objectStringArray.toString();

        // targetStr is built by toString on a non-null value, so the length is counted on that
        // text: 1234 gives 4.
        return (targetStr != null) ? new Integer(targetStr.length()) : new Integer(0);
    }

}
