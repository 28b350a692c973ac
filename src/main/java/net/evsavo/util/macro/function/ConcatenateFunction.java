/*
 * Joins the text of every argument, not only two, into one string. Numeric literal tokens
 * contribute their stored text directly. Other arguments are evaluated as arrays, and each
 * non-null element's toString is appended.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Join strings together.
 */
public class ConcatenateFunction extends Function
{

    public ConcatenateFunction() {
        super(1);
        name = "CONCATENATE";
        syntax = "CONCATENATE(text,text)";
        description = "Joins two or more text strings into one string.";
        paramCount = 2;
        paramNames = new String[]{"Text", "Text"};
        paramDescriptions = new String[]{"is the first text string", "is the second text string."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    /**
     * Given the same arguments, CONCATENATE returns the same result.
     *
     * @return false to cache the values.
     */
    @Override
    public boolean isVolatile() {
        return false;
    }

    /**
     * Evaluate the concatenate function
     *
     * @return text of all arguments put together
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
            throws EquationException {
        StringBuffer sf = new StringBuffer();
        for (int i = 0; i < children.size(); i++) {
            Token tok = getChild(i);
            // Using the literal's stored text keeps that text instead of the evaluated value's
            // printed form; a null text falls through to evaluation.
            String val = literalText(tok);
            if (val != null)
                sf.append(val);
            else {
                Object[] objectStringArray = tok.evaluateArray(topNode, nodeStack, locale, properties);
                // A null or empty result, or a null first element, makes the whole call return
                // #N/A and discards the text joined so far.
                if (objectStringArray == null || objectStringArray.length == 0 || objectStringArray[0] == null) {
                    return "#N/A";
                }
                // Every non-null element of an array argument is appended with no separator.
                for (Object o : objectStringArray)
                    if (o != null)
                        sf.append(o.toString());
            }
        }
        return sf.toString();
    }

    /**
     * Returns null for any token that is not one of the three numeric literal types, and for a
     * BigDecimalLiteral built from a BigDecimal.
     */
    private static String literalText(Token tok) {
        if (tok instanceof LongLiteral)
            return ((LongLiteral)tok).sourceText;

        if (tok instanceof NumberLiteral)
            return ((NumberLiteral)tok).text;

        if (tok instanceof BigDecimalLiteral)
            return ((BigDecimalLiteral)tok).text;

        return null;
    }
}
