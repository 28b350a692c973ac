/*
 * Defines REGEXMATCH, which tests whether a regular expression occurs anywhere in a text. The
 * constructor sets the name, help text and parameter metadata, and compute evaluates the text and
 * then the pattern, compiles the pattern on every call and returns Boolean TRUE or FALSE.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC RegEx Match function.
 */
public class RegexMatchFunction extends Function {
    public RegexMatchFunction() {
        super(1);
        name = "REGEXMATCH";
        syntax = "REGEXMATCH(text,text)";
        description = "Whether a piece of text matches a regular expression.";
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
        // Only the first two arguments are read, so any extra ones are ignored.
        if (children.size() < 2)
            throw new EquationException("Missing parameter for REGEXMATCH()", 1);

        // check first parameter the value to search in
        Object objectStringArray = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // A null text or pattern gives the text "#N/A" instead of a boolean.
        if (objectStringArray == null)
            return "#N/A";
        String targetStr = objectStringArray.toString();

        // check second parameter the value to search for
        objectStringArray = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        String regExp = objectStringArray.toString();

        // use pattern matching
        Pattern pattern = Pattern.compile(regExp);

        // An invalid pattern makes Pattern.compile throw PatternSyntaxException, an unchecked
        // exception, rather than EquationException.
        Matcher matcher = pattern.matcher(targetStr);
        // find() succeeds on any substring match, so "b" against "abc" gives TRUE; the pattern
        // must use ^ and $ to test the whole text.
        if (matcher.find())
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }
}
