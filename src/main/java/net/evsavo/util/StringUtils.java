package net.evsavo.util;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.tags.BaseTag;

/**
 * String functions missing in java.lang.String.
 */
public class StringUtils {
    private static final ArrayList<Character> digitChars = new ArrayList<Character>();
    private static final String nullValueMessage = "Value may not be null.";
    public static final int SELECT_SYNTAX_UNKNOWN = 0;
    public static final int SELECT_SYNTAX_XPATH = 1;
    public static final int SELECT_SYNTAX_SQL = 2;
    public static final int SELECT_SYNTAX_ODATA = 3;
    public static final int SELECT_SYNTAX_JSON = 5;
    public static final int SELECT_SYNTAX_SALESFORCE = 6;

    static {
        digitChars.add('0');
        digitChars.add('1');
        digitChars.add('2');
        digitChars.add('3');
        digitChars.add('4');
        digitChars.add('5');
        digitChars.add('6');
        digitChars.add('7');
        digitChars.add('8');
        digitChars.add('9');
    }

    public static boolean isSurrogateHigh(char ch) {
        return ch >= 0xD800 && ch <= 0xDBFF;
    }

    public static boolean isSurrogateLow(char ch) {
        return ch >= 0xDC00 && ch <= 0xDFFF;
    }

    public static boolean isSurrogatePair(String text, int offset) {
        if (offset >= 0 && offset <= text.length() - 2)
            return StringUtils.isSurrogateHigh(text.charAt(offset)) && StringUtils.isSurrogateLow(text.charAt(offset + 1));
        else
            return false;
    }

    /**
     * Return the actual character (i.e., code point) starting at index.
     */
    public static int getSurrogatableChar(String text, int offset) {
        if (StringUtils.isSurrogateHigh(text.charAt(offset)))
            return (text.charAt(offset) - 0xD800) * 1024 + (text.charAt(offset + 1) - 0xDC00) + 0x10000;
        else
            return text.charAt(offset);
    }

    /**
     * Return the actual character (may be up to 2 characters if 1st one is surrogate pair) starting at index.
     */
    public static String getSurrogatableString(String text, int offset) {
        if (StringUtils.isSurrogateHigh(text.charAt(offset)))
            return text.substring(offset, offset + 2);
        else
            return text.substring(offset, offset + 1);
    }

    /**
     * Return length of the actual character (i.e., 1 or 2 java chars) starting at index.
     */
    public static int getSurrogatableLength(String text, int offset) {
        return StringUtils.isSurrogateHigh(text.charAt(offset)) ? 2 : 1;
    }

    public static boolean isSplitCharacter(char c) {
        if (c <= 0x20 || c == '-' || c == '\u00AD')
            return true;
        if (c < 0x2E80) // nothing before 2E80 is CJK
            return false;
        return (c >= 0x2E80 && c < 0xD7A0) || (c >= 0xF900 && c < 0xFB00)
                || (c >= 0xFE30 && c < 0xFE50) || (c >= 0xFF61 && c < 0xFFA0);
    }

    /**
     * Given the specified query mode, this determines what the mode should really be (parsing for spans) based on
     * the mode of the query itself.
     *
     * @param mode  query mode we are in. (SELECT_SYNTAX_*)
     * @param query query field.
     * @param tag   (optional) tag being working on. If this is a range (SQL) and we are in xpath mode, we may
     *              override that as it is required in the xml.
     * @return actual query mode, or -1 if the query is null.
     */
    @SuppressWarnings("RedundantIfStatement")
    public static int getActualQueryMode(int mode, String query, BaseTag tag) {
        if (query == null)
            return -1;

        query = query.trim();
        // A leading quote, '=' or '!' forces the result to 1, 2 or 0, whatever mode is passed in.
        // These checks run before the tag and mode checks, so the prefixes always win.
        if (query.startsWith("'"))
            return 1;
        if (query.startsWith("="))
            return 2;
        if (query.startsWith("!"))
            return 0;
        if (tag != null) { // a few tag types are always mode 0 (no range, count, or exist)
            switch (tag.getXmlType()) {
                case 6:
                case 11:
                case 27:
                case 29:
                case 31:
                    return 0;
            }
        }
        switch (mode) {
            case SELECT_SYNTAX_XPATH:
                // Only when the tag is not type 14 or 26 (or there is no tag) is a bare word
                // counted as a node name.
                if (StringUtils.isXPathSelect(query, tag == null || (tag.getXmlType() != 14 && tag.getXmlType() != 26)))
                    return 0;
                break;
            case SELECT_SYNTAX_SQL:
                if (StringUtils.isSqlSelect(query))
                    return 0;
                break;
            case SELECT_SYNTAX_JSON:
                if (StringUtils.isJsonSelect(query))
                    return 0;
                break;
            case SELECT_SYNTAX_ODATA:
                // Matches any text with a '(' after at least one char, such as "Orders(1)". A
                // query starting with '(' does not match.
                if (query.matches("^(.)+\\((.)+"))
                    return 0;
                // A query with '?' is a select unless the whole query is one ${...} token.
                if (!(query.startsWith("${") && query.endsWith("}")) && query.indexOf("?") != -1)
                    return 0;
                break;
            case SELECT_SYNTAX_SALESFORCE:
                if (StringUtils.isSqlSelect(query))
                    return 0;
                break;
        }

        if (tag != null) { // not much info on range vs exists/count
            switch (tag.getXmlType()) {
                case 8:
                case 23:
                    // Takes the zero result only when the query is exactly one ${...} ending in
                    // "]}". The indexOf test rejects a query holding a second '}' earlier on, such
                    // as "${a}x${b]}".
                    if (query.startsWith("${") && query.endsWith("]}") && query.indexOf('}') == query.length() - 1)
                        return 0;
                    if (query.indexOf("${") != -1)
                        return 2;
                    // For these tag types, a query that contains any digit is treated as the 2
                    // result.
                    for (int ind = 0; ind < query.length(); ind++) {
                        if (Character.isDigit(query.charAt(ind)))
                            return 2;
                    }
                    return 0;
            }
        }

        // Falls back to 1 when no mode-specific or tag-specific rule applied.
        return 1;
    }

    /**
     * Determines if the string starts with an SQL select.
     *
     * @param select to check.
     * @return true if we think it's an SQL statement.
     */
    public static boolean isSqlSelect(String select) {
        if (StringUtils.isNullOrEmpty(select))
            return false;

        select = select.trim().toLowerCase();

        // keep extracting until nothing changes
        boolean changed = true;
        // Strips outer parentheses that wrap the whole statement, repeating while they remain. For
        // example, "((select a from b))" becomes "select a from b". A leading '(' whose match is
        // not the last char is still removed here, and the text after the ')' is kept.
        while (changed && select.startsWith("(")) {
            changed = false;

            // is everything enclosed?
            int parenDepth = 0;
            // The scan starts at 1, skipping the opening '(' being tested. The first ')' reached
            // at depth zero is its match.
            for (int i = 1; i < select.length(); i++) {
                if (select.charAt(i) == '(')
                    parenDepth++;
                else if (select.charAt(i) == ')' && parenDepth > 0)
                    parenDepth--;
                else if (select.charAt(i) == ')') { // enclosed - pull it out
                    StringBuilder builder = new StringBuilder(select.length() - 2);
                    builder.append(select.substring(1, i));
                    builder.append(select.substring(i + 1));
                    select = builder.toString().trim();
                    changed = true;
                    break;
                }
            }
        }

        // Checks keywords in array order, so "exec" is tested before "execute". Because a keyword
        // must be followed by whitespace, "execute x" falls through to the later "execute" entry.
        for (String stmt : selectKeywords) {
            if (select.startsWith(stmt)) {
                if (stmt.equals("<listq>"))
                    return true;
                // Rejects a keyword that is only the prefix of a longer word, such as "selection"
                // or "counter", and a bare keyword with nothing after it.
                if (select.length() <= stmt.length() || !Character.isWhitespace(select.charAt(stmt.length())))
                    continue;
                if (!stmt.equals("select"))
                    return true;
                // A plain "select" counts only if it has a from clause, an alias, or a
                // parenthesised call such as "select f(x)". The tests run on the lower-cased text,
                // so "FROM" also matches.
                if (select.contains("from") || select.contains(" as "))
                    return true;
                int start = select.indexOf('(');
                int end = select.lastIndexOf(')');
                return (start != -1 && start < end);
            }
        }
        return false;
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        if (str.length() < prefix.length())
            return false;
        for (int index = 0; index < prefix.length(); index++) {
            if (Character.toLowerCase(str.charAt(index)) != Character.toLowerCase(prefix.charAt(index)))
                return false;
        }
        return true;
    }

    private static String[] selectKeywords = {"select", "exec", "execute", "count", "<listq>"};

    final static String[] relativePrefixes = {"./", "//", "../"};
    final static String[] xpathSteps = {"/", "[@", "()", "self:"};
    final static char[] xpathChars = {'/', '[', '@', '('};

    public static boolean isXPathSelect(String select, boolean textIsNode) {
        // An empty query is treated as xpath, since it selects the current node.
        if (select.length() == 0)
            return true;

        if (select.startsWith("'"))
            return false;

        // look for tokens occurring before the actual field (ex. ${ASCODET}/ABO)
        int indStart = select.indexOf("${");
        // A ${...} token directly followed by '/' or '[' is a path built on a variable, for
        // example ${ASCODET}/ABO.
        if (indStart != -1 && (select.indexOf("}/", indStart) != -1 || select.indexOf("}[", indStart) != -1))
            return true;
        // A query starting with ${ (or "(${") that had no path step after it is a variable, not
        // xpath.
        if (indStart == 0)
            return false;
        if (indStart == 1 && select.charAt(0) == '(')
            return false;

        // check for common xpath chars
        if (select.equals("."))
            return true;
        // Any '/', '[', '@' or '(' anywhere makes it xpath. This runs before the prefix checks
        // below, so most of those prefixes are already caught here.
        for (int ind = 0; ind < xpathChars.length; ind++) {
            if (select.indexOf(xpathChars[ind]) != -1)
                return true;  // contains xpath elements
        }

        // check for xpath prefixes
        for (int index = 0; index < relativePrefixes.length; index++) {
            if (select.startsWith(relativePrefixes[index]))
                return true;  // contains xpath elements
        }
        for (int index = 0; index < xpathSteps.length; index++) {
            if (select.indexOf(xpathSteps[index]) == 0)
                return true;  // contains xpath elements
        }
        // A bare name such as "Order" counts as a node. A name directly followed by a quote, as in
        // abc'x', does not.
        if (textIsNode && Character.isLetter(select.charAt(0))) { // word only: a leading name not followed by a quote is a node
            int ind;
            for (ind = 1; ind < select.length(); ind++)
                if (!Character.isLetterOrDigit(select.charAt(ind)))
                    break;
            // ind stops at the first char that is not a letter or digit, or at the end of the
            // string when the whole query is a name.
            if (ind >= select.length() || (select.charAt(ind) != '\'' && select.charAt(ind) != '"'))
                return true;
        }
        // Plain substring tests, so any word containing "div" or "mod" (for example "model") also
        // counts as xpath.
        if (select.contains("div") || select.contains("mod") || select.contains("+") || select.contains("-"))
            return true;  // contains xpath elements
        return false; // boolean operator (and or in =) only occur in sql (or) or xpath (and)
    }

    public static boolean isODataSelect(String select) {
        select = select.toLowerCase().trim();
        // Needs an http or https URL holding either a query string ('?') or a parenthesised key,
        // as in ".../Orders(1)".
        return (select.startsWith("http://") && (select.indexOf("?") != -1 || select.matches("^http://.*\\(.+\\).*"))) || (select.startsWith("https://") && (select.indexOf("?") != -1 || select.matches("^https://.*\\(.+\\).*")));
    }

    public static boolean isJsonSelect(String select) {
        select = select.trim();
        // JSONPath is recognised by a leading "$." or "$[", or by a filter expression "[?(@"
        // anywhere in the text.
        return select.indexOf("$.") == 0 || select.indexOf("$[") == 0 || select.contains("[?(@");
    }

    /**
     * Returns if str starts with SQL, xpath, JSON, or OData statement.
     *
     * @param str       to parse.
     * @param textIsXml if a plain word is to be treated as an xml element name.
     * @return true if str starts with SQL, xpath, JSON, or OData statement.
     */
    public static boolean isAnySelect(String str, boolean textIsXml) {
        // The order matters when more than one test could match: xpath is tried first, so its
        // loose rules decide most inputs.
        if (isXPathSelect(str, textIsXml))
            return true;
        if (isSqlSelect(str))
            return true;
        if (isJsonSelect(str))
            return true;
        if (isODataSelect(str))
            return true;
        return false;
    }

    public static String replace(String src, String old, String replace) {
        StringBuffer buf = new StringBuffer();
        int ind = 0;
        while (ind < src.length()) {
            // Compares at each index. After a match, the matched text is skipped, so matches never
            // overlap. For example, replacing "aa" in "aaa" with "b" gives "ba".
            if (src.substring(ind).startsWith(old)) {
                buf.append(replace);
                ind += old.length();
            } else
                buf.append(src.charAt(ind++));
        }
        return buf.toString();
    }

    public static StringBuffer replace(StringBuffer text, String strOld, String strNew) {
        net.evsavo.env.DebugException2.breakIfDebug();
        int indSubStr = 0;
        final int lenOld = strOld.length();
        final int lenNew = strNew.length();
        while (true) {
            // The search restarts after the inserted text, so a strNew that contains strOld is not
            // replaced again.
            indSubStr = text.toString().indexOf(strOld, indSubStr);
            if (indSubStr == -1)
                return text;
            // The delete and insert are done in place; the same buffer is returned to the caller.
            text.delete(indSubStr, indSubStr + lenOld);
            text.insert(indSubStr, strNew);
            indSubStr += lenNew;
        }
    }

    /**
     * Certain characters are special in regular expressions. If this is one of those (ie. [), the character is returned as \[.
     *
     * @param ch to convert.
     * @return converted string (unchanged if not special).
     */
    private static String regexSpecialChars = "\\.?![]{}()<>*+-=^$|";
    /**
     * Escapes one char so it matches literally inside a regex or a character class.
     */
    public static String escapeRegEx(char ch) {
        if (regexSpecialChars.indexOf(ch) != -1)
            return "\\" + ch;
        return "" + ch;
    }

    public static StringBuffer replace(StringBuffer text, char chOld, char chNew) {
        net.evsavo.env.DebugException2.breakIfDebug();
        for (int index = 0; index < text.length(); index++) {
            final char ch = text.charAt(index);
            if (ch == chOld)
                text.setCharAt(index, chNew);
        }
        return text;
    }

    /**
     * If string starts with a number, returned is that number. For example, "2x" returns "2"; "2$ tri" returns "2".
     * This means that a number like -123.0e1234 would make expression blow up.
     *
     * @param str to get number substring from.
     * @return number substring.
     */
    public static String getStartNumStr(String str) {
        if (str==null || str.length()==0)
            return null;

        int ind = 0;
        // A leading '-' is kept, so "-12x" returns "-12". A lone "-" or "x" returns "-" or an
        // empty string, never null.
        if (str.charAt(0)=='-')
            ind++;

        while (ind < str.length() && Character.isDigit(str.charAt(ind)))
            ind++;

        return str.substring(0, ind);
    }

    public static boolean isVariableName(String name) {
        if (name == null || name.length() == 0)
            return false;

        // A name must not start with a digit or '-'; later chars may be letters, digits, '-' or
        // '_'.
        if (Character.isDigit(name.charAt(0)) || name.charAt(0) == '-')
            return false;

        char ch;
        for (int ind = 0; ind < name.length(); ind++) {
            ch = name.charAt(ind);
            if (!(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_'))
                return false;
        }

        return true;
    }

    /**
     * Determines if name is safe to use for an element (no spaces, tags, etc.).
     *
     * @param name to check.
     * @return true if name is safe to use for an element
     */
    public static boolean isSafeElementName(String name) {
        if (name == null || name.length() == 0)
            return false;

        char ch;
        for (int ind = 0; ind < name.length(); ind++) {
            ch = name.charAt(ind);
            if (ch == '<' || ch == '>' || ch == '&' || ch == '"' || ch == '\'')
                return false;
            if (!(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_'))
                return false;
        }

        // This is checked after the char loop, so any name that reaches it holds only letters,
        // digits, '-' and '_'.
        if (!Character.isLetter(name.charAt(0))) // first letter must be a letter (can not be digit, ., or -)
            return false;
        if (name.toLowerCase().startsWith("xml")) // not allowed to start with any capitalization of xml
            return false;

        return true;
    }

    /**
     * Removes spaces, tags, etc. and returns a string that is safe for XML elements.
     *
     * @param name to clean.
     * @return clean version (empty if no chars are allowed in an element).
     */
    public static String makeSafeElementName(String name) {
        if (name == null || name.length() == 0)
            return name;

        if (StringUtils.isSafeElementName(name))
            return name;

        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < name.length(); ind++) {
            final char ch = name.charAt(ind);
            if (ch == '<' || ch == '>' || ch == '&' || ch == '"' || ch == '\'')
                continue;
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_')
                buf.append(ch);
        }

        // Drops leading chars until a letter is first. A name with no letters comes out empty.
        while (buf.length() > 0) { // first letter must be a letter (can not be digit, ., or -)
            if (Character.isLetter(buf.charAt(0)))
                break;
            else
                buf.delete(0, 1);
        }
        // Only one leading "xml" is removed. The following char is not re-checked, so "xml9a"
        // becomes "9a".
        if (buf.toString().toLowerCase().startsWith("xml")) // not allowed to start with any capitalization of xml
            buf.delete(0, 3);

        return buf.toString();
    }

    public static boolean isNonNegIntDigit(Character c) {
        // Boxed lookup in the fixed list of '0' to '9'. A null char is simply not found and gives
        // false.
        return digitChars.contains(c);
    }

    public static boolean isNonNegIntNoFrac(String value)
    // xsd:nonNegativeInteger without xsd:fractionDigits, no blanks - value is lists of digits, no -/+
    {
        if (value == null || value.length() < 1)
            return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only ASCII '0' to '9' count; signs, blanks and other Unicode digits are rejected.
            if (c < '0' || '9' < c)
                return false;
        }
        return true;
    }

    /**
     * Returns true if str contains subStr.
     *
     * @param str    to parse.
     * @param subStr to look for.
     * @return true if str contains subStr.
     */
    public static boolean strContains(String str, String subStr) {
        if (str == null)
            throw new IllegalArgumentException(nullValueMessage);
        if (subStr == null)
            return false;
        // An empty subStr is contained in any string, as String.indexOf also reports.
        if (subStr.length() < 1)
            return true;
        if (str.indexOf(subStr) != -1)
            return true;
        return false;
    }

    public static boolean isHtmlHexColorVal(String value)
    // value is hex({0..9a..f}): [#]ddd or [#]dddddd
    // hard to tell from rgb with max values for each hex(ff,aa,12)[#]: length=6 looks like rgb({0..255},{0..255},{0..255}
    {
        if (value == null)
            return false;
        value = value.trim();
        final int indSharp = value.indexOf('#');
        // Drops everything up to and including the first '#'. A trailing lone '#' is left in place
        // and then fails the hex test.
        if (indSharp != -1 && indSharp < value.length() - 1)
            value = value.substring(indSharp + 1).trim();
        if (value.length() != 3 && value.length() != 6)
            return false;
        final String hexDigits = "0123456789abcdefABCDEF";
        for (int i = 0; i < value.length(); i++) {
            if (hexDigits.indexOf(value.charAt(i)) == -1)
                return false;
        }
        return true;
    }

    public static Color getColorFromHtmlHexColorString(String sValue)
    // value is hex({0..9a..f}): [#]ddd or [#]dddddd
    {
        if (sValue == null)
            return null;
        sValue = sValue.trim();
        final int indSharp = sValue.indexOf('#');
        if (indSharp != -1 && indSharp < sValue.length() - 1)
            sValue = sValue.substring(indSharp + 1).trim();

        if (sValue.length() != 3 && sValue.length() != 6)
            return null;
        final String hexDigits = "0123456789abcdefABCDEF";
        for (int i = 0; i < sValue.length(); i++) {
            if (hexDigits.indexOf(sValue.charAt(i)) == -1)
                return null;
        }
        // Expands the short form by doubling each digit. For example, "f0a" becomes "ff00aa".
        if (sValue.length() == 3) {
            StringBuffer sb = new StringBuffer(6);
            for (int i = 0; i < 3; i++) {
                sb.append(sValue.charAt(i));
                sb.append(sValue.charAt(i));
            }
            sValue = sb.toString();
        }
        // Color.decode reads the "0x" prefix as hex. For example, "ff00aa" gives red 255, green 0,
        // blue 170.
        return Color.decode("0x" + sValue);
    }

    public static boolean isCssAbsRGBColorVal(String value)
    // value is rgb({0..255},{0..255},{0..255})
    {
        // "rgb(0,0,0)" is 10 chars, the shortest value this can accept.
        if (value == null || value.length() < 10)
            return false;
        value = value.trim().toLowerCase();
        // The text must start with the only "rgb(" and its first ')' must be the last char.
        if (value.lastIndexOf("rgb(") != 0 || value.indexOf(")") != value.length() - 1)
            return false;
        int comma1Ind = value.indexOf(',');
        if (comma1Ind < 5)
            return false;
        // The second comma is searched for from comma1 + 2, so each component has at least one
        // char.
        int comma2Ind = value.indexOf(',', comma1Ind + 2);
        if (comma2Ind < 7)
            return false;
        StringBuffer buf = new StringBuffer();
        for (int i = 4; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            // The char just before ')' ends the last component, so it is appended before the
            // check.
            if (c == ',' || i == value.length() - 2) {
                if (i == value.length() - 2)
                    buf.append(c);
                // Each component must be digits only, with blanks trimmed. The 0..255 range is not
                // checked here.
                if (!isNonNegIntNoFrac(buf.toString().trim()))
                    return false;
                buf = new StringBuffer();
            } else
                buf.append(c);
        }
        return true;
    }

    public static Color getColorFromCssAbsRGBColorVal(String sValue)
    // value is rgb({0..255},{0..255},{0..255})
    {
        if (sValue == null)
            return null;
        sValue = sValue.trim().toLowerCase();
        // Validation runs first, so the loop below always finds three components.
        if (!isCssAbsRGBColorVal(sValue))
            return null;
        final ArrayList rgb = new ArrayList();
        StringBuffer buf = new StringBuffer();
        for (int i = 4; i < sValue.length() - 1; i++) {
            final char c = sValue.charAt(i);
            if (c == ',' || i == sValue.length() - 2) {
                if (i == sValue.length() - 2)
                    buf.append(c);
                final String rgbVal = buf.toString().trim();
                if (isNonNegIntNoFrac(rgbVal))
                    rgb.add(Integer.decode(rgbVal));
                buf = new StringBuffer();
            } else
                buf.append(c);
        }
        final int red = ((Integer) rgb.get(0));
        final int green = ((Integer) rgb.get(1));
        final int blue = ((Integer) rgb.get(2));
        // new Color throws IllegalArgumentException when a component is above 255.
        return new Color(red, green, blue);
    }

    public static int numOccurances(String str, char ch) {
        int count = 0;
        for (int index = 0; index < str.length(); index++) {
            if (str.charAt(index) == ch)
                count++;
        }
        return count;
    }

    /**
     * Escapes special chars with '\'.
     *
     * @param str          to escape.
     * @param specialChars list of special chars to escape.
     * @return escaped string.
     */
    public static String escapeString(String str, String specialChars) {
        // A backslash in the input is doubled as well, so that unescapeString gives back the
        // original text.
        net.evsavo.env.DebugException2.breakIf(str.indexOf('\\') != -1);   // we are going to add backslashes without escaping the orig backslash, which doesn't work on reverse
        char ch;
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < str.length(); ind++) {
            ch = str.charAt(ind);
            if (specialChars.indexOf(ch) != -1 || ch == '\\')
                buf.append('\\');
            buf.append(ch);
        }
        return buf.toString();
    }

    /**
     * Removes escapes characters formatted with '\'.
     *
     * @param txt to unescape
     * @return unescaped string.
     */

    public static String unescapeString(String txt) {
        StringBuffer rtn = new StringBuffer();

        int ind = 0;
        char ch;
        while (ind < txt.length()) {
            ch = txt.charAt(ind);
            if (ch != '\\')
                rtn.append(ch);
            else
                rtn.append(txt.charAt(++ind));
            ind++;
        }

        return rtn.toString();
    }

    public static int indexOf(StringBuffer buf, char c) {
        for (int i = 0; i < buf.length(); i++)
            if (buf.charAt(i) == c)
                return i;
        return -1;
    }

    public static class DelimTokenizer {
        private String text;
        private String delimiters;

        public DelimTokenizer(String str, String delim) {
            text = str;
            delimiters = delim;
        }

        private int position;

        public boolean hasMoreTokens() {
            return position < text.length();
        }

        public String nextToken() {
            char ch;
            final int start = position;
            while (position < text.length()) {
                ch = text.charAt(position++);
                // A backslash skips the next char, so an escaped delimiter stays inside the token.
                // The escape is left in the returned text.
                if (ch == '\\')
                    position++;
                else if (delimiters.indexOf(ch) != -1)
                    break;
            }

            // if we hit the end - not ideal but handle it. if last character is a delimiter, do not add token.
            if (position >= text.length()) {
                ch = text.charAt(text.length() - 1);
                net.evsavo.env.DebugException2.breakIf(delimiters.indexOf(ch) == -1);
                if (delimiters.indexOf(ch) == -1)
                    return text.substring(start);
                else
                    return text.substring(start, text.length() - 1);
            }

            // Drops the delimiter that ended the scan.
            return text.substring(start, position - 1);
        }
    }

    public static String getConnectionStringProperty(String connectionString, String propertyName) {
        if (connectionString == null || connectionString.length() == 0)
            return connectionString;

        // Empty segments such as ";;" are skipped by StringTokenizer. Each property that is kept
        // is written back with a trailing ';'.
        StringTokenizer tok = new StringTokenizer(connectionString, ";", false);
        while (tok.hasMoreTokens()) {
            String prop = tok.nextToken();
            String[] parts = prop.split("=");
            // Names are compared case-sensitively. If the value itself holds '=', all text after
            // the first '=' is returned, as in "k=a=b" giving "a=b".
            if (parts.length >= 2 && parts[0].equals(propertyName)) {
                if (parts.length == 2)
                    return parts[1];

                int index = prop.indexOf('=');
                return prop.substring(index + 1);
            }
        }

        return null;
    }

    public static String removeConnectionStringProperty(String connectionString, String propertyName) {
        if (connectionString == null || connectionString.length() == 0)
            return connectionString;

        StringBuilder buf = new StringBuilder();
        StringTokenizer tok = new StringTokenizer(connectionString, ";", false);
        while (tok.hasMoreTokens()) {
            String prop = tok.nextToken();
            String[] parts = prop.split("=");
            // Every segment with this name is removed, not just the first.
            if (parts[0].equals(propertyName))
            // should only occur once, even if its value is null?
            {
                continue; // pull out if null or not
            } else
                buf.append(prop).append(';');
        }

        return buf.toString();
    }

    /**
     * Updates a key/value pair in the connection string. If it does not exist, it is added. If val is null or empty, it is removed.
     *
     * @param connectionString to update.
     * @param propertyName     name of key.
     * @param newValue         new value of key.
     * @return updated connection string.
     */
    public static String updateConnectionStringProperty(String connectionString, String propertyName, String newValue) {
        if (connectionString == null)
            connectionString = "";

        // no value - remove the property
        if (newValue == null || newValue.length() == 0)
            return removeConnectionStringProperty(connectionString, propertyName);

        StringBuilder buf = new StringBuilder();
        boolean replacedIt = false;
        StringTokenizer tok = new StringTokenizer(connectionString, ";", false);
        while (tok.hasMoreTokens()) {
            String prop = tok.nextToken();
            String[] parts = prop.split("=");
            if (parts[0].equals(propertyName))
            // should only occur once, even if its value is null?

            {
                // The existing name is kept and the old value is dropped. All segments with this
                // name are updated.
                buf.append(parts[0]).append('=').append(newValue).append(';');
                replacedIt = true;
            } else
                buf.append(prop).append(';');
        }

        // not there - add it
        if (!replacedIt)
            buf.append(propertyName).append('=').append(newValue).append(';');

        return buf.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            // The high nibble comes first, in uppercase. For example, byte 0x3C gives "3C".
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static Pattern passwordSemiPattern = Pattern.compile("(.*)password=.*?;(.*)", Pattern.CASE_INSENSITIVE);
    private static Pattern passwordPattern = Pattern.compile("(.*)password=.*", Pattern.CASE_INSENSITIVE);
    private static Pattern pwdSemiPattern = Pattern.compile("(.*)pwd=.*?;(.*)", Pattern.CASE_INSENSITIVE);
    private static Pattern pwdPattern = Pattern.compile("(.*)pwd=.*", Pattern.CASE_INSENSITIVE);

    public static String scrubPassword(String connStr) {
        if (isNullOrEmpty(connStr))
            return connStr;

        // The non-greedy part stops at the first ';' after the key, so only that value is masked.
        // Keys match case-insensitively, and the original case of the text around the match is
        // kept.
        Matcher matcher = passwordSemiPattern.matcher(connStr);
        if (matcher.matches())
            connStr = matcher.replaceAll("$1password=*****;$2");
        else {
            // Without a following ';' the password runs to the end of the string.
            matcher = passwordPattern.matcher(connStr);
            if (matcher.matches())
                connStr = matcher.replaceAll("$1password=*****");
        }

        // Runs on the result of the password step, so both keys are masked.
        matcher = pwdSemiPattern.matcher(connStr);
        if (matcher.matches())
            connStr = matcher.replaceAll("$1pwd=*****;$2");
        else {
            matcher = pwdPattern.matcher(connStr);
            if (matcher.matches())
                connStr = matcher.replaceAll("$1pwd=*****");
        }

        return connStr;
    }

    public static String listToString(List list, String seperator) {
        StringBuilder buf = new StringBuilder();
        for (Object item : list) {
            if (item != null)
                buf.append(item.toString()).append(seperator);
        }
        // Removes the trailing separator. Null items are skipped, so they leave no empty slot.
        if (buf.length() > seperator.length())
            buf.delete(buf.length() - seperator.length(), buf.length());
        return buf.toString();
    }

    /**
     * Determines how many chars match at the end of both strings.
     *
     * @param str1  first string.
     * @param str2  second string.
     * @return number of trailing characters the two strings have in common.
     */
    public static int matchFromEndLength(String str1, String str2) {
        int index1 = str1.length()-1;
        int index2 = str2.length() - 1;

        int num = 0;
        // Counts matching chars from the end. For example, "report" and "export" share "port",
        // which gives 4.
        while (index1>=0 && index2>=0 && str1.charAt(index1)==str2.charAt(index2)) {    // so far so good
            index1--;
            index2--;
            num++;
        }

        return num;
    }

    public static boolean isNullOrEmpty(String s) {
        return (s == null || s.isEmpty());
    }

    public static boolean equalsNullOrEmpty(String str1, String str2) {
        // Null and "" are treated as equal to each other.
        if (isNullOrEmpty(str1) && isNullOrEmpty(str2))
            return true;
        if (isNullOrEmpty(str1))
            return false;
        return str1.equals(str2);
    }

    public static boolean isNullOrEmptyString(Object o) {
        return (o == null || o instanceof String && ((String) o).isEmpty());
    }

    public static boolean isTrueString(String str) {
        if (isNullOrEmpty(str))
            return false;
        // Checked after lower-casing, so "YES" and "On" also count as true.
        switch (str.toLowerCase()) {
            case "true":
            case "yes":
            case "on":
            case "1":
                return true;

            default:
                return false;
        }
    }

    public static byte[] getUTF8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Compares two versions.
     *
     * @param version1 first to compare.
     * @param version2 second to compare.
     * @return -1, 0, 1 if version1 is before, same to, or after version2.
     */
    public static int compareVersions(String version1, String version2) {
        net.evsavo.env.DebugException2.breakIfDebug();

        String[] nums1 = version1.split("\\.");
        String[] nums2 = version2.split("\\.");

        // compare the parts both versions have
        int numBoth = Math.min(nums1.length, nums2.length);

        for (int ind = 0; ind < numBoth; ind++) {
            int diff = Integer.parseInt(nums1[ind])-Integer.parseInt(nums2[ind]);
            if (diff<0)
                return -1;
            if (diff>0)
                return +1;
        }

        // in only one? that one is later
        if (nums1.length>numBoth)
            return 1;
        else if (nums2.length>numBoth)
            return -1;
        else
          return 0;
    }
}
