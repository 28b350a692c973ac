/*
 * Implements DECIMAL, which reads a text or number argument as digits in a radix from 2 to 36 and
 * returns the value as a Long. Both children are evaluated before any check. An error from either
 * is passed through first, and a bad type or range becomes "#VALUE!" or "#NUM!".
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Implements the DECIMAL function.
 */
public class DecimalFunction extends Function {

    public DecimalFunction() {
        super(1);
        name = "DECIMAL";
        syntax = "DECIMAL(text,radix)";
        description = "Converts a text representation of a number in a given base into a decimal number.";
        paramCount = 2;

        paramNames = new String[] { "Text", "Radix" };
        paramDescriptions = new String[] { "is a text representation of a number in a given base,string length of Text must be less than or equal to 255 characters.", "is the base number, any integer number from 2 to 36 inclusive." };
        paramTypes = new String[] { "text", "number" };
        category = "Math & Trig";

    }
    @Override
    public boolean isVolatile() {
        return true;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // get expected parameters
        if (children.size() < 2)
            throw new EquationException("Missing parameter for DECIMAL()", 1);
        Object x = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        Object y = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);

        // If firstError reports an error for x or y, that error is returned unchanged before the
        // type checks.
        Object rtn = firstError(x, y);
        if (rtn != null)
            return rtn;

        if (!(x instanceof String || x instanceof Number) || !(y instanceof Number))
            return "#VALUE!";

        // Numbers are converted with toString. An Integer 101 in radix 2 gives "101" and parses to
        // 5, but a Double 101.0 gives "101.0", whose '.' makes it end as #NUM!.
        String s = x.toString();
        // longValue truncates the radix, so 16.7 is used as 16, and the range check runs on the
        // truncated value.
        long base = ((Number) y).longValue();
        if (s.length() == 0 || s.length() > 255 || base < 2 || base > 36)
            return ("#NUM!");

        // Long.valueOf throws NumberFormatException for digits invalid in the base or values
        // beyond the long range; that case is returned as #NUM!.
        try {
            // Example: "ff" in radix 16 gives 255. A leading minus sign is accepted, so "-ff"
            // gives -255.
            return Long.valueOf(s, (int) base);
        } catch (NumberFormatException e) {
            return "#NUM!";
        }
    }
}
