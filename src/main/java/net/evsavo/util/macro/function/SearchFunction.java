package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The WFC SEARCH function.
 */
public class SearchFunction extends Function {
    public SearchFunction() {
        super(1);
        name = "SEARCH";
        syntax = "SEARCH(text,text,number)";
        description = "SEARCH returns the number of the character at which a specific character or text string is first found, beginning with start_num(optional).";
        paramCount = 3;

        paramNames = new String[]{"Text", "Text", "Number"};
        paramDescriptions = new String[]{"is the text string you want to find",
                "is the text in which you want to search for find first text.",
                "is number index to start searching from (optional)."};

        paramTypes = new String[]{"text", "text", "number"};
        category = "Text";
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        if (children.size() < 2)
            throw new EquationException("Missing parameter for SEARCH()", 1);

        StringBuffer defaultIndexFormat = new StringBuffer();

        Token tok = getChild(0);
        tok.setUseStringValue(true); // if number is passed in we need to use string value
        // getTokenText keeps the source text of numeric literals so a number such as 1e3 is
        // searched as written.
        String objectStringArray = getTokenText(tok, topNode, nodeStack, locale);
        if (objectStringArray == null)
            return "#N/A";
        String findText = objectStringArray.toLowerCase();

        tok = getChild(1);
        tok.setUseStringValue(true);
        objectStringArray = getTokenText(tok, topNode, nodeStack, locale);
        if (objectStringArray == null)
            return "#N/A";
        String searchText = objectStringArray.toLowerCase();

        // check if a starting position is included
        int stIndex = 1;
        if (children.size() > 2) {
            tok = getChild(2);
            tok.setUseStringValue(true);
            Object objectEndIndexArray = tok.evaluateScalar(topNode, nodeStack, locale, properties);
            if (!(objectEndIndexArray instanceof Number))
                return "#N/A";

            Number startIndex = (Number) objectEndIndexArray;

            // starting index needs to be in the bounds
            if (startIndex.intValue() <= 0 || startIndex.intValue() > searchText.length()) {
                return "#N/A";
            }

            // part of the text to search starting with the startIndex
            searchText = searchText.substring(startIndex.intValue() - 1);
            stIndex = startIndex.intValue() - 1;
            // add one as we index 1 characters otherwise returns -1 = not found
            stIndex++;
        }
        // Index chars from 1

        // use pattern matching
        Pattern pattern = Pattern.compile(Pattern.quote(findText));

        Matcher matcher = pattern.matcher(searchText);
        if (matcher.find()) {
            // For example finding "b" in "abc" gives 1 + 1 = 2; with start 2 the search is in "bc"
            // and gives 0 + 2 = 2.
            return matcher.start() + stIndex; // add one as we index 1 characters otherwise returns -1 = not found
        }

        return "#N/A";
    }

    /**
     * Get the text of a Text token.
     * With longs, doubles & numbers this value might be in scientific format, etc but we need to use the source text.
     */
    public static String getTokenText(Token tok, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (tok instanceof LongLiteral)
            return ((LongLiteral) tok).sourceText;
        if (tok instanceof NumberLiteral)
            return ((NumberLiteral) tok).text;
        if (tok instanceof BigDecimalLiteral)
            return ((BigDecimalLiteral) tok).text;
        Object value = tok.evaluateScalar(topNode, nodeStack, locale, new ReportProperties());
        return value == null ? null : value.toString();
    }

}
