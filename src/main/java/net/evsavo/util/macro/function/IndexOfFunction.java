/*
 * Finds where one piece of text first occurs inside another. Each of the two children is switched
 * to string evaluation before it is evaluated, and a null from either one yields "#N/A". Otherwise
 * the 0-based position comes back as a long, or -1 when there is no match.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the first index of one text string within another text string.
 */
public class IndexOfFunction extends Function {
    /**
     * Initializes a new instance of the IndexOf function.
     */
    public IndexOfFunction() {
        super(1);
        name = "INDEXOF";
        syntax = "INDEXOF(within_text,find_text)";
        description = "Returns the first index of one text string within another text string.";
        paramCount = 2;
        paramNames = new String[]{"Within_text", "Find_text"};
        paramDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find the index of."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    /**
     * Return true if this function should be re-evaluated after every data item.
     *
     * @return false
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Takes the text to search from child 0 and the text to find from child 1, calling
     * setUseStringValue(true) on each before evaluating it.
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Only fewer than two children is rejected, so any child beyond the second is ignored.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for indexof()", 1);

        Token token1 = getChild(0);
        token1.setUseStringValue(true);
        Object objectStringArray = token1.evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        String targetString = objectStringArray.toString();

        Token token2 = getChild(1);
        token2.setUseStringValue(true);
        Object objectStartIndexArray = token2.evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStartIndexArray == null)
            return "#N/A";
        String substring = objectStartIndexArray.toString();

        // String.indexOf counts from 0, so "report" and "port" give 2. Empty find text gives 0,
        // and no match gives -1.
        return (long)targetString.indexOf(substring);
    }
}
