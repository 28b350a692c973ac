/*
 * Collects every non-overlapping match of a regular expression in a text, from left to right. The
 * result depends on how many matches there are: an empty string for none, the matched string for
 * one, and an Object array of matched strings for several.
 */
package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC RegEx Extract function.
 */
public class RegexExtractFunction extends Function {
    public RegexExtractFunction() {
        super(1);
        name = "REGEXEXTRACT";
        syntax = "REGEXEXTRACT(text,text)";
        description = "Extracts matching substrings according to a regular expression.";
        paramCount = 2;

        paramNames = new String[]{"Text", "Text"};
        paramDescriptions = new String[]{"is the main text string", "is the regular expression text string."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for REGEXEXTRACT()", 1);

        // check first parameter the value to search in
        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null text gives "#N/A" before the pattern argument is evaluated; a null pattern gives
        // "#N/A" as well.
        if (objectStringArray == null)
            return "#N/A";
        String targetStr = objectStringArray.toString();

        // check second parameter the value to search for
        objectStringArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        // The pattern text is compiled as given, so an invalid expression throws
        // PatternSyntaxException from Pattern.compile rather than an EquationException.
        String regExp = objectStringArray.toString();

        // use pattern matching
        Pattern pattern = Pattern.compile(regExp);

        Matcher matcher = pattern.matcher(targetStr);

        // find all patterns
        List<String> matches = new ArrayList<String>();
        while (matcher.find()) {
            // group() is the whole match, not a capture group. For example, text "a1b22" with
            // pattern \d+ gives "1" and "22" as a two-element array. An empty pattern on "ab"
            // gives three empty strings.
            matches.add(matcher.group());
        }

        // no match
        if (matches.size() == 0) {
            return "";
        }
        // one match found
        else if (matches.size() == 1) {
            return matches.get(0);
        }

        // multiple matches found return an array
        return matches.toArray();
    }
}
