/*
 * Tests whether the first argument's text contains the second's, comparing the toString forms of
 * both scalar values with the case-sensitive String.contains. A null operand yields #N/A. Numbers
 * take part through their text, so a number whose text is 12345 contains 34.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Check if one string contains another.
 */
public class ContainsFunction extends Function
{

    public ContainsFunction() {
        super(1);
        name = "CONTAINS";
        syntax = "CONTAINS(within_text,find_text)";
        description = "Returns whether one text string contains another text string.";
        paramCount = 2;
        paramNames = new String[]{"Within_text", "Find_text"};
        paramDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    /**
     * Call Contains firmly. Given the same arguments, the result
     * will be the same.
     *
     * @return false always
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Evaluate the CONTAINS function
     *
     * @return whether the first text contains the second
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
            throws EquationException {
        // An empty argument list throws; otherwise both children are evaluated in order.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for contains()",
                    1);

        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null) {
            return "#N/A";
        }
        String targetString = objectStringArray.toString();
        // Error values are not singled out; they are compared as text like any other value.
        Object objectStartIndexArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStartIndexArray == null) {
            return "#N/A";
        }
        String secondaryString = objectStartIndexArray.toString();

        // An empty second string is contained in any text, so it gives TRUE.
        return targetString.contains(secondaryString) ? Boolean.TRUE : Boolean.FALSE;
    }
}
