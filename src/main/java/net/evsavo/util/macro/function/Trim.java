/*
 * Implements TRIM. It evaluates its first argument, converts the value to text and strips leading
 * and trailing whitespace. A missing argument list throws, and a null value gives "#N/A".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Returns the text with the whitespace removed from the beginning
 * and the end.
 */
public class Trim extends Function {
    public Trim() {
        super(1);

        name = "TRIM";
        syntax = "TRIM(text)";
        description = "Returns the text with the whitespace removed from the beginning and the end.";
        paramCount = 1;
        paramNames = new String[] { "Text" };
        paramDescriptions = new String[] { "is the text string from which you want to remove starting and ending whitespace." };
        paramTypes = new String[] { "text" };
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        // Only an empty argument list is rejected, and children after the first are ignored.
        if (children.size() == 0)
            throw new EquationException("Missing parameter for TRIM()", 1);

        Object o = getChild(0).evaluateScalar(topNode, nodeStack, locale, reportProperties);
        if (o == null) return "#N/A";

        // String.trim removes only characters at or below U+0020. A number such as 5 is first
        // turned into "5" by toString.
        return o.toString().trim();
    }
}
