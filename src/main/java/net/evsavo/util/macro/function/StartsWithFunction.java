package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns a boolean letting you know if a string starts with the secondary string.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.StartsWithFunction
 * </pre>
 * <p/>
 * This function takes two String parameters and returns as a Boolean value whether the target string
 * starts with the secondary string passed in.
 */
public class StartsWithFunction extends Function {
    /**
     * constructor
     */
    public StartsWithFunction() {
        super(1);
        name = "StartsWith";
        syntax = "StartsWith(within_text,initial_text)";
        description = "Returns whether one text string starts with another text string.";
        paramCount = 2;
        paramNames = new String[]{"Within_text", "Initial_text"};
        paramDescriptions = new String[]{"is the full text that is checked.", "is the text you verify is at the start."};
        paramTypes = new String[]{"text", "text"};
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
     * @throws net.evsavo.env.EquationException
     *
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Only an empty argument list throws; with one argument, getChild(1) is still called.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for contains()", 1);

        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null value from either argument gives #N/A rather than a Boolean.
        if (objectStringArray == null)
            return "#N/A";
        // Any non-null value is compared through toString, so numbers match as text: 123 starts
        // with 12.
        String targetString = objectStringArray.toString();
        Object objectStartIndexArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStartIndexArray == null)
            return "#N/A";

        String secondaryString = objectStartIndexArray.toString();
        // Case-sensitive; an empty initial_text always gives TRUE.
        return targetString.startsWith(secondaryString) ? Boolean.TRUE : Boolean.FALSE;
    }

}
