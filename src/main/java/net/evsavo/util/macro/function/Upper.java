/*
 * Implements UPPER. It evaluates its first argument, turns it into text and returns that text in
 * uppercase. A null value gives an empty string, and an ArrayList value loses the outer brackets
 * of its toString form.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class Upper extends Function {

    public Upper() {
        super(1);

        name = "UPPER";
        syntax = "UPPER(text)";
        description = "Converts a text string to all uppercase letters.";
        paramCount = 1;
        paramNames = new String[] {"Text"};
        paramDescriptions = new String[] { "is the text you want to convert to uppercase." };
        paramTypes = new String[] { "text" };
        category = "Text";
    }


    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties reportProperties) throws EquationException {
        if (children.size() == 0)
            throw new EquationException("Missing parameter for UPPER()", 1);

        Object o = getChild(0).evaluateScalar(topNode, nodeStack, locale, reportProperties);
        // Unlike TRIM, a null value here gives "" rather than "#N/A".
        if (o == null)
            return "";

        String targetStr = o.toString();
        // A list value is rendered from its toString with the brackets removed. For example, [a,
        // b] becomes "a, b" and then "A, B".
        if (o instanceof ArrayList) {
            if (targetStr.startsWith("[")) {
                targetStr = targetStr.substring(1);
            }
            if (targetStr.endsWith("]")) {
                targetStr = targetStr.substring(0, targetStr.length() - 1);
            }
        }
        // toUpperCase() uses the JVM default locale, not the locale argument passed to compute.
        return targetStr.toUpperCase();
    }
}
