/*
 * Replaces each literal occurrence of a search text with a replacement text, with an option to
 * ignore case. Exactly four arguments are required. Each is evaluated as a string value in order,
 * and a null from any of them gives "#N/A" without evaluating the rest.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC REPLACE function.
 */
public class ReplaceFunction extends Function {
    public ReplaceFunction() {
        super(1);
        name = "REPLACE";
        syntax = name + "(text, pattern, replacement, ignoreCase)";
        description = "Replaces each substring of the text with the replacement.";

        paramNames = new String[]{"Text", "Pattern", "Replacement", "IgnoreCase"};
        paramDescriptions =  new String[]{"the text to search within",
                "the text to search for",
                "the text to replace with",
                "ignore pattern case while searching"
                };

        paramTypes = new String[]{"text", "text", "text", "boolean"};
        // Ties the required argument count to the four parameter names, and compute demands
        // exactly that many.
        paramCount = paramNames.length;

        category = "Text";
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        int numberOfParameters = childCount();
        if (numberOfParameters != paramCount) {
            throw new EquationException("Missing parameter for " + name + "()", 1);
        }

        ArrayList<Object> values = new ArrayList<Object>(numberOfParameters);
        // check all parameters
        for (int i = 0; i < numberOfParameters; i++) {
            Token t = getChild(i);
            t.setUseStringValue(true);
            Object parameter = t.evaluateScalar(topNode, nodeStack, locale, properties);
            if (parameter == null)
                return "#N/A";
            // Since i always equals the current size, this adds at the end, keeping values in
            // argument order.
            values.add(i, parameter);
        }

        String sourceParameter = values.get(0).toString();
        String patternParameter = values.get(1).toString();
        String replacementParameter = values.get(2).toString();
        // Boolean.parseBoolean is true only for "true" in any letter case; any other value, such
        // as "yes" or "1", leaves case matching on.
        boolean ignoreCaseParameter = Boolean.parseBoolean(values.get(3).toString());

        // the pattern and the replacement are both taken literally
        int flags = Pattern.LITERAL;
        flags |= ignoreCaseParameter ? Pattern.CASE_INSENSITIVE : 0;
        // LITERAL makes regex symbols in the pattern plain text, and quoteReplacement does the
        // same for $ and backslash. So REPLACE("a.b.c", ".", "$", false) gives "a$b$c". An empty
        // pattern matches between every character, so "ab" with "" and "-" gives "-a-b-".
        return Pattern.compile(patternParameter, flags).matcher(sourceParameter).replaceAll(Matcher.quoteReplacement(replacementParameter));
    }
}
