/*
 * Replaces every match of a regular expression in a text with a replacement, which may refer to
 * capture groups. The text, pattern and replacement are evaluated in that order, and evaluation
 * stops at the first null, which gives "#N/A". When nothing matches, the text is returned
 * unchanged.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC RegEx Replace function.
 */
public class RegexReplaceFunction extends Function {
    public RegexReplaceFunction() {
        super(1);
        name = "REGEXREPLACE";
        syntax = "REGEXREPLACE(text,text,text)";
        description = "Replaces part of a text string with a different text string using regular expression.";
        paramCount = 3;

        paramNames = new String[]{"Text", "Text", "Text"};
        paramDescriptions = new String[]{"is the main text string",
                "is the regular expression text string.",
                "Replacing text string."
        };
        paramTypes = new String[]{"text", "text", "text"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for REGEXMATCH()", 1);

        // check first parameter the value to search in
        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        String targetStr = objectStringArray.toString();

        // check second parameter the value to search for
        objectStringArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        String regExp = objectStringArray.toString();

        // check third parameter the value to replace with
        objectStringArray = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        String replStr = objectStringArray.toString();

        // use pattern matching
        Pattern pattern = Pattern.compile(regExp);

        // The replacement follows Matcher rules: $n inserts group n and a backslash escapes the
        // next character. For example, "ab" with (a)(b) and "$2$1" gives "ba", and "a1b2" with \d
        // and "#" gives "a#b#".
        Matcher matcher = pattern.matcher(targetStr);
        // find() only tests whether there is a match. replaceAll resets the matcher and replaces
        // from the start of the text, so the match found here is not skipped.
        if (matcher.find())
            return matcher.replaceAll(replStr);
        return targetStr;
    }
}
