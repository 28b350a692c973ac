package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the "LastIndexOf" function.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.LastIndexOfFunction
 * </pre>
 * <p/>
 * This function takes strings and returns the last index of one text string within another.
 * <p/>
 *
 */
public class LastIndexOfFunction extends Function {
    /**
     * Default constructor. Creates the function object populated with the
     * known function and parameter documentation.
     */
    public LastIndexOfFunction() {
        super(1);
        name = "LASTINDEXOF";
        syntax = "LASTINDEXOF(within_text,find_text)";
        description = "Returns the last index of one text string within another text string.";
        paramCount = 2;
        paramNames = new String[]{"Within_text", "Find_text"};
        paramDescriptions = new String[]{
                "is the text containing the text you want to find.",
                "is the text you want to find the index of."};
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
     * Returns the last index of the second parameter within the first, or -1 if it is not found.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Fewer than two arguments throws.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for indexof()", 1);

        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null value from either argument gives #N/A.
        if (objectStringArray == null)
            return "#N/A";
        String targetString = objectStringArray.toString();

        Object objectStartIndexArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStartIndexArray == null)
            return "#N/A";
        // Non-string values are searched through their toString form.
        String substring = objectStartIndexArray.toString();

        // The index is 0-based, unlike MID's 1-based start, and is -1 when not found; an empty
        // find_text gives the text's length. It is widened to long.
        return (long) targetString.lastIndexOf(substring);
    }
}
