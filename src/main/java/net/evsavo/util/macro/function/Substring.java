/*
 * Implements SUBSTRING, which takes characters from a text between a start and an optional end
 * position. The text argument is resolved to a string first, and a missing value returns "#N/A". A
 * non-numeric start or end returns "#N/A". Both positions are capped at the string length and then
 * passed to String.substring. Any exception from that call is rethrown as an EquationException.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.Objects;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Compute the Substring
 */
public class Substring extends Function {

    public Substring() {
        super(1);
        name = "SUBSTRING";
        syntax = "SUBSTRING(text,start_num,end_num)";
        description = "Returns the characters from the middle of a text string, given a starting position and an ending position.";
        paramCount = 3;
        paramNames = new String[]{"Text", "Start_num", "End_num"};
        paramDescriptions = new String[]{"is the text string from which you want to extract characters.",
                "is the position of the first character you want to extract. The first character in Text is 0.",
                "is the position of the last character you want to extract."};

        paramTypes = new String[]{"text", "number", "number"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale,
            ReportProperties properties) throws EquationException {

        if (children.size() == 0)
            throw new EquationException("Missing parameter for substring()", 1);

        String strVal;

        Token tok = this.getChild(0);
        // For numeric literal tokens the text as written in the expression is used instead of the
        // parsed number, so a value such as 007 keeps its digits.
        if (tok instanceof LongLiteral) {
            strVal = ((LongLiteral) tok).sourceText;
        } else if (tok instanceof NumberLiteral) {
            strVal = ((NumberLiteral) tok).text;
        } else if (tok instanceof BigDecimalLiteral) {
            strVal = ((BigDecimalLiteral) tok).text;
        } else
            strVal = Objects.toString(tok.evaluateScalar(topNode, nodeStack, locale, properties), null);

        // A missing evaluated value is reported as #N/A.
        if (strVal == null)
            return "#N/A";

        if (!(strVal instanceof String)) {
            strVal = formatValue(strVal);
        }

        // The start value is evaluated as a single scalar and must be a Number, so text such as
        // "2" is rejected with "#N/A".
        Object objectStartIndexArray = this.getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);

        if (!(objectStartIndexArray instanceof Number)) {
            return new Object[]{"#N/A"};
        }

        Number startIndex = (Number) objectStartIndexArray;
        // The start position is clamped to the string length, so a start at or past the end
        // yields an empty string.
        int start = Math.min(startIndex.intValue(), strVal.length());

        if (children.size() == 3) {
            Object objectEndIndexArray = this.getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);

            if (!(objectEndIndexArray instanceof Number)) {
                return "#N/A";
            }

            Number endIndex = (Number) objectEndIndexArray;

            // The end index is exclusive, as in String.substring. With "report", start 2 and end 4
            // the result is "po", and an end of 99 is capped to 6, giving "port".
            int end = Math.min(endIndex.intValue(), strVal.length());
            // A start after the end, or a negative position, makes substring throw. That exception
            // is wrapped with code 0 instead of returning an error value.
            try {
                return (strVal.substring(start, end));
            } catch (Exception e) {
                throw new EquationException(e.getMessage(), e, 0);
            }
        }

        try {
            return (strVal.substring(start));
        } catch (Exception e) {
            throw new EquationException(e.getMessage(), e, 0);
        }
    }

}
