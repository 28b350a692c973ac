/*
 * Defines RIGHT, which returns the last characters of a text. compute reads the text as a string,
 * reads an optional count that defaults to one, limits the count to the text length and takes the
 * suffix with substring.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC Right function.
 */
public class RightFunction extends Function {
    public RightFunction() {
        super(1);
        name = "RIGHT";
        syntax = "RIGHT(text,num_chars)";
        description = "Returns the characters from the right of a text string, given a length.";
        paramCount = 2;

        paramNames = new String[]{"Text", "Num_chars"};
        paramDescriptions = new String[]{"is the text string from which you want to extract characters.",
                "specifies how many characters to return from the right of Text."
        };
        paramTypes = new String[]{"text", "number"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Number len;

        if (children.size() == 0)
            throw new EquationException("Missing parameter for RIGHT()", 1);
        // Only a single argument reaches past the previous check, so this branch never runs.
        if (children.size() < 1) {
            return new Object[]{"#N/A"};
        }

        Token token1 = getChild(0);
        // String values are requested so a numeric argument is read in its textual form.
        token1.setUseStringValue(true);
        Object objectStringArray = token1.evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        String targetString = objectStringArray.toString();

        // default to 1 character
        int nchars = 1;
        // The count is read only when there are exactly two arguments; with one argument it stays
        // 1.
        if (children.size() == 2) {
            Token token2 = getChild(1);
            token2.setUseStringValue(true);
            Object objectStartIndexArray = token2.evaluateScalar(topNode, nodeStack, locale, properties);
            // A non-number count gives "#N/A"; a fractional count is truncated, so 2.7 takes two
            // characters.
            if (objectStartIndexArray == null || !(objectStartIndexArray instanceof Number))
                return "#N/A";
            len = (Number) objectStartIndexArray;

            // For example "report" with a count of 2 gives substring(4), which is "rt", and a
            // count of 0 gives substring(6), an empty string.
            nchars = len.intValue();
        }

        // if too long return whole string, if negative return #N/A
        if (nchars > targetString.length()) {
            // "abc" with a count of 5 becomes a count of 3, so substring(0) returns all of "abc";
            // without this limit the start index would be negative and substring would throw.
            nchars = targetString.length();
        } else if (nchars < 0) {
            // A negative count is rejected here because it would make the start index past the end
            // of the text.
            return "#N/A";
        }

        // get the substring
        return targetString.substring(targetString.length() - nchars);
    }
}
