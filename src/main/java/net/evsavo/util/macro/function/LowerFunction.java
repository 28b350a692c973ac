package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * <pre>
 *     net.evsavo.util.macro.function.LowerFunction
 * </pre>
 * <p/>
 * This function converts the given String to a lower case string.
 * <p/>
 *
 */
public class LowerFunction extends Function {
    /**
     * Create a new <code>LowerFunction</code> filling in the documentation.
     */
    public LowerFunction() {
        super(1);
        name = "LOWER";
        syntax = "LOWER(text)";
        description = "Converts all letters in a text string to lowercase.";
        paramCount = 1;
        paramNames = new String[]{"Text"};
        paramDescriptions = new String[]{"is the text you want to convert to lowercase."};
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
            throw new EquationException("Missing parameter for LOWER()", 1);

        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // Unlike LEN, a null value gives an empty string rather than #N/A.
        if (objectStringArray == null)
            return "";
        String targetStr = objectStringArray.toString();
        // toLowerCase() uses the default locale, not the locale parameter.
        return (targetStr != null) ? targetStr.toLowerCase() : "";
    }

}
