package net.evsavo.util.macro.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.StringUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Split a string up at the split characters, returning the strings as an array.
 * <p/>
 * <pre>
 *     net.evsavo.util.macro.function.SplitFunction
 * </pre>
 * <p/>
 * This function takes a string value and splits the string into an array of strings.
 * <p/>
 *
 */
public class SplitFunction extends Function {
    public SplitFunction() {
        super(1);
        name = "SPLIT";
        syntax = "SPLIT(StringToSplit, SplitCharacters, [trim])";
        description = "Returns an array of strings that has been split up from the passed in string splitting on any character" +
                " in the split characters.";
        paramCount = 3;
        paramNames = new String[]{"StringToSplit", "SplitCharacters", "[trim]"};
        paramDescriptions = new String[]{"The string to split up.",
                "Any character in this string is a split character.", "A string of \"true\" or a boolean of true, the returned strings will be trimmed."};
        paramTypes = new String[]{"String", "String", "Object"};
        category = "Text";
        returnsArray = true;
    }

    @Override
    public boolean isVolatile() {
        return true;
    }

    /**
     * This internal routine actually calculates the value for the function.
     *
     * @param topNode    Node the equation is being evaluated from. Can be null.
     * @param nodeStack  Stack of nodes we are in (top is rightmost) when the equation was started (in case we reference
     *                   a higher level). Can be null.
     * @param locale     Localization information to use.
     * @param properties Properties to use.
     * @return Function value. Normally a String, Number or Boolean, or
     * one of the special Excel error values. May be an Object array or
     * RangeToken if returnsArray() is true.
     * @throws EquationException
     */
    @Override
    Object compute(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        // Two or three arguments are accepted; the third, trim, is optional, so anything outside
        // 2..3 is rejected before any child is evaluated.
        if ((children.size() < 2) || (3 < children.size()))
            throw new EquationException("Missing parameter for Split()", 1);

        boolean trim = false;
        if (children.size() > 2) {
            // Trim is read first, so a bad trim value fails before the source string is evaluated.
            Object objTrim = getChild(2).evaluateScalar(topNode, nodeStack, locale, properties);
            if (objTrim instanceof String) {
                // Case and surrounding blanks are ignored, so " TRUE " counts as true; any string
                // other than true or false throws.
                objTrim = ((String) objTrim).toLowerCase().trim();
                if (objTrim.equals("true"))
                    trim = true;
                else if (!objTrim.equals("false"))
                    throw new EquationException("the trim parameter must be \"true\" or \"false\".", 2);
            } else if (objTrim instanceof Boolean)
                trim = (Boolean) objTrim;
            else
                throw new EquationException("the trim parameter (type: " + (objTrim == null ? "null" : objTrim.getClass().getName()) + ") must be a boolean or the string " +
                        "\"true\" or \"false\".", 2);
        }

        Object objSource = getChild(0).evaluateScalar(topNode, nodeStack, locale, properties);
        // Only a String is accepted; a number is not turned into text.
        if (!(objSource instanceof String))
            throw new EquationException("the StringToSplit parameter (type: " + (objSource == null ? "null" : objSource.getClass().getName()) + ") must be of type string.", 2);
        String strSource = (String) objSource;

        Object objSplitChars = getChild(1).evaluateScalar(topNode, nodeStack, locale, properties);
        if (!(objSplitChars instanceof String))
            throw new EquationException("the SplitCharacters parameter (type: " + (objSplitChars == null ? "null" : objSplitChars.getClass().getName()) + ") must be of type string.",
                    2);
        String strSplitChars = (String) objSplitChars;

        // An empty SplitCharacters leaves the source whole, as a single-element String array.
        if (strSplitChars.length() == 0)
            return new String[]{strSource};

        //build up the split characters as a regex string.
        StringBuilder buf = new StringBuilder();
        for (int index = 0; index < strSplitChars.length(); index++) {
            // Each split character is escaped and joined with '|', so ",;" becomes a pattern
            // matching either character, even regex metacharacters such as '.'.
            buf.append(StringUtils.escapeRegEx(strSplitChars.charAt(index))).append('|');
        }
        // Drops the trailing '|'; the loop runs at least once because the empty case has already
        // returned.
        buf.deleteCharAt(buf.length() - 1);
        //split the string apart to get our array.
        String[] rtn = strSource.split(buf.toString(), -1);

        //adjust the array if we would like the strings to be trimmed
        if (!trim) {
            // With the -1 limit, empty pieces are kept, trailing ones too: "a,,b," split on ","
            // gives ["a", "", "b", ""].
            return rtn;
        }

        // When trimming, pieces that are empty after trim are dropped, so "a, ,b" split on ","
        // gives ["a", "b"].
        List<String> arr = new ArrayList<String>();
        //if we only want to keep strings that still have a value after trimming then do so.
        for (String str : rtn) {
            String trimmedStr = str.trim();
            if (trimmedStr.length() != 0) {
                arr.add(trimmedStr);
            }
        }
        return arr.toArray(new String[0]);

    }

}
