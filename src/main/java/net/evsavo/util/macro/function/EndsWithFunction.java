/*
 * Tests whether the text of the first argument ends with the text of the second, using each
 * value's toString form, and returns Boolean.TRUE or Boolean.FALSE. A null in either argument
 * gives "#N/A" instead.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the EndsWith function.
 */
public class EndsWithFunction extends Function {

    public EndsWithFunction() {
        super(1);
        name = "EndsWith";
        syntax = "EndsWith(within_text,final_text)";
        description = "Returns whether one text string ends with another text string.";
        paramCount = 2;

        paramNames = new String[] { "Within_text", "Final_text" };
        paramDescriptions = new String[] { "is the full text that is checked.", "is the text you verify is at the end." };
        paramTypes = new String[] { "text", "text" };
        category = "Text";

    }
    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() == 0) {
            throw new EquationException("Missing parameter for contains()", 1);
        }

        // the full text that is checked
        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // Index 1 is read without checking the count, so a single argument fails there.
        if (objectStringArray == null) {
            // A null first argument returns here before the second argument is evaluated.
            return "#N/A";
        }
        // Any non-null value is accepted and turned into text, so a Double 10.0 is checked as
        // "10.0".
        String targetString = objectStringArray.toString();

        // the text expected at the end
        Object objectStartIndexArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStartIndexArray == null) {
            return "#N/A";
        }
        String secondaryString = objectStartIndexArray.toString();

        // String.endsWith is case-sensitive and true for empty text: "Report.XML" does not end
        // with ".xml", while any text ends with "".
        return targetString.endsWith(secondaryString) ? Boolean.TRUE : Boolean.FALSE;
    }
}
