package net.evsavo.tags;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.StringUtils;
import net.evsavo.util.XmlEscaper;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.Tag;

import org.apache.commons.lang3.RandomStringUtils;

public abstract class BaseTag extends Element implements Tag {
    /**
     * The log.
     */
    protected static final Log log = Log.getLogger(BaseTag.class);

    public static final int PARAM_MODE_UNKNOWN = -1;
    public static final int PARAM_MODE_SUBSTITUTION = 0; // select can be either field name or ${subfield}values
    public static final int PARAM_MODE_PARAMS = 1;
    public static final int PARAM_MODE_ALWAYS_PARAM = 2;    // select is always a parameter (so the field name doesn't even have a $

    public static final int MODE_SELECT = 0;    // treat tag as a select tag
    public static final int MODE_VALUE = 1;     // treat tag as a value tag (starts with ')

    public static final int MODE_EVALUATE = 2;     // treat tag as an evaluate=script  (starts with =) - will be converted to a select
    public static final int MODE_NONE = -1; // nothing set

    public static final String START_SELECT = "!";   // if select/value starts with !, it's a selection, else it's a value
    public static final String START_LITERAL = "'"; // if select/value starts with ', it's a literal.
    public static final String START_EVALUATE = "="; // if select/value starts with =, it's a JavaScript  - will be converted to a select format.

    public static final String PROP_DATASOURCE = "datasource";
    public static final String PROP_DEFAULT = "default";
    public static final String PROP_DISPLAY = "display";

    /**
     * The data type of the field. Can be NUMBER, DATE, or CURRENCY.
     */
    public static final String PROP_TYPE = "type";
    public static final String PROP_VAR = "var";

    /**
     * Format of field to be input.
     */
    public static final String PROP_INPUT = "input";


    public static final String PROP_PATTERN = "pattern";

    /**
     * The formatting to use when displaying the field value.
     */
    public static final String PROP_FORMAT = "format";

    public static final String PROP_LEFT = "left";          // position of bitmap
    public static final String PROP_TOP = "top";            // position of bitmap
    public static final String PROP_HEIGHT = "height";      // size of a drawing/bitmap
    public static final String PROP_WIDTH = "width";        // size of a drawing/bitmap

    public static final String PROP_CONDITION_FORMATTING = "condition";

    public static final String PROP_GUID = "id";
    public static final String PROP_ENABLED = "enabled";
    public static final String PROP_TITLE = "nickname";
    public static final String PROP_COMMENT = "description";
    public static final String PROP_ANCHOR = "anchor";
    public static final String PROP_EQUATION = "equation";
    public static final String PROP_SELECT = "select";

    public static final String DISPLAY_NOT_EMPTY = "notEmpty";
    public static final String DISPLAY_NOT_NULL = "notNull";
    public static final String DISPLAY_ALWAYS = "always";

    public static final String TYPE_NUMBER = "NUMBER";
    public static final String TYPE_CURRENCY = "CURRENCY";
    public static final String TYPE_PERCENT = "PERCENT";
    public static final String TYPE_DATE = "DATE";
    public static final String TYPE_TIME = "TIME";
    public static final String TYPE_BOTH = "BOTH";
    public static final String TYPE_TEMPLATE = "TEMPLATE";
    public static final String TYPE_BITMAP = "BITMAP";
    public static final String TYPE_SVG = "SVG";
    public static final String TYPE_BASE64_TEMPLATE = "BASE64_TEMPLATE";
    public static final String TYPE_HEX_TEMPLATE = "HEX_TEMPLATE";
    public static final String TYPE_TEXT = "TXT";
    public static final String TYPE_PDF = "PDF";
    public static final String TYPE_BARCODE = "BARCODE";

    public static final String PROP_HORZ_ALIGN = "horz-align";
    public static final String PROP_VERT_ALIGN = "vert-align";
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_TOP = "top";
    public static final String ALIGN_BOTTOM = "bottom";

    public static final String PROP_IMAGE_SIZE = "image-size";
    public static final String IMAGE_SIZE_BITMAP = "bitmap";
    public static final String IMAGE_SIZE_SPECIFIED = "specified";
    public static final String IMAGE_SIZE_WIDTH = "specified-width";
    public static final String IMAGE_SIZE_HEIGHT = "specified-height";
    public static final String IMAGE_SIZE_FILL = "fill-width";
    public static final String IMAGE_SIZE_CONTAINER = "container";

    public static final String PROP_IMAGE_CROP = "image-crop";
    public static final String IMAGE_CROP_FIT = "fit";
    public static final String IMAGE_CROP_FILL = "fill";

    public static final String PROP_IMAGE_ALT_TEXT = "image-alt-text";
    public static final String PROP_CHART_ALT_TEXT = "chart-alt-text";

    public static final String PROP_HORZ_POS = "horz-position";
    public static final String PROP_VERT_POS = "vert-position";
    public static final String POS_COLUMN = "column";
    public static final String POS_INLINE = "inline";
    public static final String POS_LINE = "line";
    public static final String POS_MARGIN = "margin";
    public static final String POS_PAGE = "page";
    public static final String POS_PARA = "para";

    public static final String PROP_WRAP = "wrap";
    public static final String WRAP_BEHIND = "BEHIND";
    public static final String WRAP_FRONT = "FRONT";
    public static final String WRAP_INLINE = "INLINE";
    public static final String WRAP_SQUARE = "SQUARE";

    public static final int TAG_DISPLAY_DEFAULT = 0;
    public static final int TAG_DISPLAY_TAG = 1;
    public static final int TAG_DISPLAY_SELECT = 2;
    public static final int TAG_DISPLAY_LINK = 3;

    public static final String TYPE_DATA_CATEGORY = "category";
    public static final String TYPE_DATA_NUMBER = "number";
    public static final String TYPE_DATA_DATE = "date";

    public static final String PROP_ERROR_HANDLING = "error-handling";
    public static final String PROP_ERROR_HANDLING_DESCRIPTION = "Select how to handle the errors during the template generation.";
    public static final String PROP_ERROR_TYPE = "Ignore type error";
    public static final String PROP_ERROR_FORMATTING = "Ignore formatting error";
    public static final String PROP_ERROR_SELECT = "Ignore select error";
    public static final String PROP_ERROR_NODEMUSTEXIST = "Node must exist";
    public static final String PROP_ERROR_NODENOTNULL = "Node must not return NULL";
    public static final String PROP_ERROR_REPORTERROR = "Treat warning as error";

    public static final String PROP_CONNECTION_STRING = "connection-string";


    protected HashMap<String, String> attributes = new HashMap<>(); // map of all tag values
    protected int level=0;
    protected Object data;
    private boolean validated;  // true if this node has been validated

    /**
     * Return the type of this class. Do NOT change the order of these!
     * These are arbitrary, but must remain constant
     *
     * @return type
     */

    public abstract int getXmlType();

    /**
     * Return the result of <code>toDisplay</code> when {@link #isControl()} is false.
     * This will be the tag text if it's a Evsavo tag, or the HTML text if Standard HTML.
     *
     * @return the text of this tag.
     * @throws TagException if the tag has bad data in it.
     */
    protected abstract String toText(boolean addGuid) throws TagException;

    /**
     * Return the result of <code>toDisplay</code> when {@link #isControl()} is false.
     * This will be the tag text if it's a Evsavo tag, or the HTML text if Standard HTML.
     *
     * @return the text of this tag.
     * @throws TagException if the tag has bad data in it.
     */
    public String toText() throws TagException {
        return toText(false);
    }


    public String safeToText() {
        try {
            // Tag errors are returned as their message text instead of being thrown.
            return toText(true);
        } catch (TagException e) {
            return e.getMessage();
        }
    }

    public String toTextNoGuid() throws TagException {
        String text = toText(false);
        int index = text.indexOf(" " + PROP_GUID+"=");
        if (index == -1)
            index = text.indexOf(PROP_GUID+"=");

        if (index != -1)
            text = text.substring(0, index) + text.substring(index + 14); // 1 blank + id=""
        return text;
    }

    /**
     * Remove the ID = guid xml attributes in a String of entire XML tags.
     * @param tagText  XML tags as a String
     * @return XML tags (as a String) w/ ID attrs removed
     */
    static public String removeGuidsFromTagText(String tagText) {
        // remove GUIDs from the text
        int index = 0;
        while ((index = tagText.indexOf(" "+ PROP_GUID+"=")) != -1) {
            // Each pass removes the first " id=" match and searches again from the start, so every
            // id attribute in a run of several tags is removed. The fixed width of 14 is one
            // blank, "id='", the 8-character id from generateGuid and the closing quote.
            tagText = tagText.substring(0, index) + tagText.substring(index + 14); // 1 blank + id=""
        }
        return tagText;
    }

    /**
     * Return the result of <code>toDisplay</code> when {@link #isControl()} is false.
     * This will be the tag text if it's a Evsavo tag, or the HTML text if Standard HTML.
     *
     * @return the text of this tag.
     */
    public String textTagInObject() {
        try {
            return toText(false);
        } catch (TagException e) {
            return e.getMessage();
        }
    }

    /**
     * Get the tag text, or empty string if not tag.
     **/
    @Override
    public String getFullTag() {
        try {
            return toText(false);
        } catch (TagException e) {
            // Tag errors are logged, and an empty string is returned in place of the tag text.
            log.warn(e);
            return "";
        }
    }

    /**
     * Remove all attributes that aren't object super-text attributes. I.e. tag text attributes that are ignored by Standard parts of the object.
     */
    public void reduceToObjectAttributes() {
    }


    /**
     * Bitmap attributes removed by {@link #removeBitmapObjectAttributes()}.
     */
    private static String bitmapAttributeNames[] = {PROP_HORZ_ALIGN, PROP_VERT_ALIGN, PROP_HORZ_POS, PROP_VERT_POS, PROP_WRAP};

    /**
     * Remove all bitmap attributes that aren't object super-text attributes. I.e. tag text attributes that are ignored by Standard parts of the object.
     */
    protected void removeBitmapObjectAttributes() {
        // Only bitmap tags lose their alignment, position and wrap attributes. Removal goes
        // through the iterator so the map can be changed while it is being traversed.
        if (!TYPE_BITMAP.equals(getAttribute(PROP_TYPE)))
            return;
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            for (String prop : bitmapAttributeNames)
                if (key.equals(prop))
                    it.remove();
        }
    }

    /**
     * Convert the tag to a simple string to be displayed to the user in the designer.
     * The specific format depends on "displayType":
     * <br/>
     * {@link #TAG_DISPLAY_DEFAULT} - If the tag has a title, they that title (surrounded by [ and ]), else if the tag is a control then the first char of the tag
     * surrounded by [ and ].
     * <br/>
     * {@link #TAG_DISPLAY_TAG} - The full tag text as returned by toText().
     * <br/>
     * {@link #TAG_DISPLAY_SELECT} - If the tag has a select, that select in [ ]'s (else toDisplay(TAG_DISPLAY_DEFAULT)
     * <br/>
     * {@link #TAG_DISPLAY_LINK} - Returns TAG_DISPLAY_DEFAULT (or the result of {@link #toDisplay(int)} when {@link #isControl()} is false),
     * but surrounded by [[ and ]].
     *
     * @param displayType see above
     * @return a simple string to be displayed to the user in the designer.
     */
    public abstract String toDisplay(int displayType);

    /**
     * Returns TAG_DISPLAY_DEFAULT (or the result of {@link #toDisplay(int)} when {@link #isControl()} is false),
     * but surrounded by [[ and ]].
     *
     * @param tagText result if tag is not control
     * @return a simple string to be displayed to the user in the designer.
     */
    protected String toDisplay(int displayType, String tagText) {
        // A non-empty nickname takes precedence over every display type except TAG_DISPLAY_TAG,
        // which is not handled here.
        if (attributes.containsKey(PROP_TITLE))
            if (attributes.get(PROP_TITLE).length() > 0) {
                if (displayType == TAG_DISPLAY_LINK)
                    return forceLinkName(attributes.get(PROP_TITLE));
                return checkLength(attributes.get(PROP_TITLE));
            }

        if (displayType == TAG_DISPLAY_LINK)
            return forceLinkName(tagText);
        if (displayType != TAG_DISPLAY_SELECT)
            return checkLength(tagText);

        String select = getNode();
        if (select != null && select.length() > 0) {
            select = select.trim();
            // For an SQL-like select, the column list between "select " and " from " is shown. If
            // that list is a single character, such as "*", the part after " from " is shown
            // instead, and if that is also too short the tag text is used. Bracket and quote
            // characters are then stripped.
            if (select.toLowerCase().startsWith("select ")) {
                select = select.substring(7).trim();
                int pos = select.toLowerCase().indexOf(" from ");
                if (pos != -1) {
                    String cols = select.substring(0, pos).trim();
                    if (cols.length() > 1)
                        select = cols;
                    else {
                        select = select.substring(pos + 5).trim();
                        if (select.length() <= 1)
                            select = tagText;
                    }
                }

                StringBuffer buf = new StringBuffer();
                for (int ind = 0; ind < select.length(); ind++)
                    if (selectDelimiters.indexOf(select.charAt(ind)) == -1)
                        buf.append(select.charAt(ind));
                select = buf.toString();
            } else {
                // Otherwise only the part after the last '.', '/', '\\', '[' and '@' is kept,
                // applied separator by separator, and then trailing quotes, ']' and ')' are
                // removed. For example, "${x}/order/@name'" becomes "name".
                for (int ind = 0; ind < pathSeparators.length; ind++) {
                    int pos = select.lastIndexOf(pathSeparators[ind]);
                    if (pos != -1)
                        select = select.substring(pos + 1);
                }
                while ((select.length() > 0) && (trailingQuoteChars.indexOf(select.charAt(select.length() - 1)) != -1))
                    select = select.substring(0, select.length() - 1);
            }
            select = select.trim();
            // can get a final } (part of javascript command) that we need to remove
            if (select.indexOf('{') == -1 && select.endsWith("}"))
                select = select.substring(0, select.length() - 1).trim();
            if (select.indexOf('[') == -1 && select.endsWith("]"))
                select = select.substring(0, select.length() - 1).trim();
            if ((select != null) && (select.length() > 0))
                return checkLength("[" + select + "]");
        }
        return checkLength(tagText);
    }

    /**
     * If the display text is too short, make it longer to make room for the tag displayed on it.
     *
     * @param str tag text
     * @return modified text (surrounded by [ ] if a control)
     */
    protected String checkLength(String str) {
        str = str.trim();
        // Display strings are padded so the designer always has at least 3 characters. An empty
        // string shows the first letter of the node name in brackets, one character "x" becomes
        // "[x]", and two characters "ab" become "[ab". tagNodeName must be non-empty for the empty
        // case.
        switch (str.length()) {
            case 0:
                DebugException2.breakIfDebug();
                return "[" + tagNodeName().charAt(0) + "]";
            case 1:
                return "[" + str + "]";
            case 2:
                return "[" + str;
        }
        return str;
    }

    /**
     * Any '[' and ']' inside the text are removed before wrapping, so the result always has
     * exactly one bracket pair.
     */
    protected String forceLinkName(String str) {
        str = str.trim();
        str = EvsavoWrapper.replace(str, "]", "");
        str = EvsavoWrapper.replace(str, "[", "");
        str = "[" + str + "]";
        return str;
    }

    public boolean hasNode() {
        return this.getNode().length() > 0;
    }

    /**
     * @return the select (or whatever) for this node. NOT the full tag text.
     */
    public String getNode() {
        return resolveNode(false);
    }

    /**
     * Gets Node for display to user.
     * Subclasses can optionally override to adapt Node for display to user.
     * Defaults to Node as returned by {@link BaseTag#getNode}.
     *
     * @return the node for display
     */
    public String getNodeForDisplay() {
        return resolveNode(true);
    }

    /**
     * @param forDisplay will return adapted duplicate of actual select for display to user
     * @return original Node attribute if present and valid, empty otherwise.
     */
    private String resolveNode(boolean forDisplay) {
        String attr = getAttribute(PROP_SELECT);
        if (!forDisplay) {
            // cleanVariableNewLines is only applied on the non-display path, so getNodeForDisplay
            // returns the select with its original line breaks. An absent select arrives here as
            // "" because getAttribute never returns null.
            attr = cleanVariableNewLines(attr);
        }
        if (attr != null && attr.length() > 0)
            return attr;
        attr = getAttribute("value"); // for text tag that uses value instead of select
        if (attr != null && attr.length() > 0) {
            DebugException2.breakIfDebug();
            // When the "tag.value.is.select" system property is set, a value that contains "${",
            // '/' or '@' is treated as a select. Any other value is made a literal by prefixing
            // "'", unless it already starts with one.
            if (valueIsSelect && (attr.indexOf("${") != -1 || attr.indexOf("/") != -1 || attr.indexOf("@") != -1))
                return attr;
            if (!attr.startsWith("'"))
                return "'" + attr;
            return attr;
        }
        attr = getAttribute("evaluate"); // for evaluate=script tag, convert script to select.
        if (attr != null && attr.length() > 0)
            return toEvaluateExpression(attr);
        attr = getAttribute("test"); // for test=script tag, convert script to select.
        if (attr != null && attr.length() > 0)
            return toEvaluateExpression(attr);
        attr = getAttribute("url"); // for link tag that uses url instead of select
        if (attr != null && attr.length() > 0)
            return attr;
        attr = getAttribute("graph0-select"); // for category axis on a chart
        if (attr != null && attr.length() > 0)
            return attr;
        // Here attr is the trimmed "graph0-select" attribute, which is empty at this point, so a
        // tag without any of these attributes yields "" and never null.
        return attr;
    }

    // if the select contains 1 or more ${} around which there is a line break, remove those line breaks.
    protected String cleanVariableNewLines(String attr) {
        // Only CRLF pairs are handled. A text with a lone "\n" or without any "${" is returned
        // unchanged.
        if (attr.contains("${") && attr.contains("\r\n")) {
            StringBuilder cleanedAttr = new StringBuilder(attr);
            int startVarIndex = cleanedAttr.indexOf("${");

            while (startVarIndex != -1) {
                // The "}" and newline positions are looked up in the builder, where the
                // replacement also happens, so they stay in line after an earlier variable has
                // been shortened.
                int endVarIndex = cleanedAttr.indexOf("}", startVarIndex);
                if (endVarIndex == -1) {
                    break;
                }

                int newLineIndex = cleanedAttr.indexOf("\r\n", startVarIndex);
                if (newLineIndex != -1 && newLineIndex <= endVarIndex) {
                    // The "}" is outside the range replaced, so only the text from "${" up to, but
                    // not including, the "}" loses its CRLF pairs. A newline that falls after the
                    // "}" is left alone.
                    String cleanedSelect = cleanedAttr.substring(startVarIndex, endVarIndex).replace("\r\n", "");
                    cleanedAttr.replace(startVarIndex, endVarIndex, cleanedSelect);
                }

                startVarIndex = cleanedAttr.indexOf("${", startVarIndex + 1);
            }

            return cleanedAttr.toString();
        }

        return attr;
    }

    private String toEvaluateExpression(String attr) {
        if (attr.indexOf("${") == -1)
            return "=" + attr;
        StringBuffer buf = new StringBuffer("=");
        int srcPos = 0;
        // Every "${" is visited in turn. A match is rewritten only when its "}" is followed by '/'
        // or '@' and then a letter or '@', so it reads as a path relative to a variable. For
        // example, "${a}/b + 1" becomes "=data(\"${a}/b\") + 1".
        for (int start = attr.indexOf("${"); start != -1; start = attr.indexOf("${", start + 1)) {
            int end = attr.indexOf('}', start);
            if (end == -1)
                break;
            // The two characters after "}" are read below, so a "}" within the last two characters
            // of the text ends the scan and leaves the rest unchanged.
            if (end >= attr.length() - 2)
                break;
            if ((attr.charAt(end + 1) == '/' || attr.charAt(end + 1) == '@') &&
                    (Character.isLetter(attr.charAt(end + 2)) || (attr.charAt(end + 2) == '@'))) {
                // ok, we have a ${}/letter or ${}@

                String before = attr.substring(srcPos, start);
                int posParen;
                for (posParen = before.length() - 1; posParen >= 0; posParen--)
                    if (!Character.isWhitespace(before.charAt(posParen)))
                        break;
                int parenLevel = 0;
                // A '(' just before the "${" (ignoring whitespace) opens the selection at
                // parenthesis level 1. Its matching ')' then ends the selection, and that ')' is
                // placed outside the data("...") call.
                boolean parenAtStart = ((posParen >= 0) && (before.charAt(posParen) == '('));
                boolean parenAfter = false;
                if (parenAtStart)
                    parenLevel = 1;
                buf.append(before);

                buf.append("data(\"");
                char quoteOn = 0;

                // look for the end of selection - we can't assume the select ends where the input buf text ends since it may be inside a real select string.
                // remember it can start with a ( - we will end when we run out of buf, have a ) that brings back to nesting level 0, or hit a blank srcPos level 0.
                DebugException2.breakIf(attr.indexOf('"', end) != -1); // quotes in expressions?!?
                // The scan starts at the "}" and stops at a blank at parenthesis level 0, at a ')'
                // that brings the level back to 0 (that ')' is included), or at the end of the
                // text. Characters inside single or double quotes are skipped, so brackets and
                // blanks within quotes do not end the selection.
                for (; end < attr.length(); end++) {
                    char ch = attr.charAt(end);
                    if (quoteOn == ch)
                        quoteOn = 0;
                    else if (quoteOn == 0) {
                        if (ch == '(') {
                            // A '(' at level 0 ends the selection, so in
                            // (${abc}/1000)*(${def}/1000) the quoted select stops before the
                            // operator instead of taking in the next term.
                            if (parenLevel == 0) {
                                DebugException2.breakIfDebug();
                                // js expression starts and equation like (${abc}/1000)*(${def}/1000). needs to end at the * but we need to have quotes around ${abc}/1000.
                                break;
                            }
                            DebugException2.breakIfDebug();
                            parenLevel++;
                        } else if (ch == ')') {
                            parenLevel--;
                            if (parenLevel == 0) {
                                end++;
                                break;
                            }
                            DebugException2.breakIfDebug();
                        } else if ((ch == ' ') && (parenLevel == 0))
                            break;
                        else if (quoteChars.indexOf(attr.charAt(end)) != -1)
                            quoteOn = attr.charAt(end);
                    }
                }
                String select = attr.substring(start, end);
                if (parenAtStart) {
                    // If the selection does not end in ')', the '(' and any whitespace after it,
                    // up to the "${", are written back as plain text before the select.
                    if (select.charAt(select.length() - 1) != ')') {
                        DebugException2.breakIfDebug();  // always comes out with leading ( and trailing ) ?!?
                        buf.append(attr.substring(posParen, start));
                    } else {
                        select = select.substring(0, select.length() - 1);
                        parenAfter = true;
                    }
                }
                buf.append(select);
                buf.append("\")");
                if (parenAfter)
                    buf.append(")");
                // Both positions move to the end of the consumed selection, so the next "${"
                // search starts after the text already wrapped and the copied text continues from
                // there.
                start = end;
                srcPos = end;
            }
        }

        // append the remainder of the srcPos
        if (srcPos < attr.length())
            buf.append(attr.substring(srcPos));

        return buf.toString();
    }

    /**
     * Sets the select (or whatever) name for this node.
     *
     * @param name new name of node
     */
    public void setNode(String name) {
        // Every allowed alias for the select of this tag type is removed first, so the new name is
        // stored only under "select".
        TagAttributes ta = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, getXmlType());
        if (ta.getSelect() != null) {
            for (int index = 0; index < ta.getSelect().getAllowed().length; index++) {
                if (attributes.containsKey(ta.getSelect().getAllowed()[index]))
                    attributes.remove(ta.getSelect().getAllowed()[index]);
            }
        }
        attributes.put(PROP_SELECT, name);
    }

    public String getDatasource() {
        // getAttribute never returns null, so a missing datasource yields "".
        return getAttribute(PROP_DATASOURCE).trim();
    }

    public boolean containsAttribute(String key) {
        return !StringUtils.isNullOrEmpty(attributes.get(key));
    }

    public String getAttribute(String key) {
        String val = attributes.get(key);
        if (val == null)
            val = "";
        return val.trim();
    }

    /**
     * A null or empty value removes the key, so the map never holds empty values written through
     * this method.
     */
    public void setAttribute(String key, String value) {
        if (StringUtils.isNullOrEmpty(value))
            attributes.remove(key);
        else
            attributes.put(key, value);
    }

    public int getIntAttribute(String key) {
        // Returns -1 when the key is absent or empty. A non-numeric value throws
        // NumberFormatException.
        return (!containsAttribute(key)) ? -1 : Integer.parseInt(attributes.get(key).trim());
    }

    public Map getAttributes() {
        return attributes;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Return the element type of this class.
     *
     * @return type
     */
    @Override
    public int getType() {
        return 11;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    /**
     * Return if this Element is a control. Controls are represented by short expressions
     * (such as [name]) in the designer as opposed to text/HTML which is shown directly.
     *
     * @return true if this Element is a control.
     */
    public boolean isControl() {
        return true;
    }

    /**
     * Return true if this tag can put content in the output (out, import, chart, text, number, date, image and
     * document tags). Flow tags such as if, forEach and switch, and tags such as set or query, put none.
     *
     * @return true if this tag can produce content.
     */
    public boolean canTagProduceContent() {
        switch (getXmlType()) {
            case IMPORT:
            case OUT:
            case CHART:
            case TEXT:
            case NUMBER:
            case DATE:
            case IMAGE_DIRECT:
            case IMAGE_INDIRECT:
            case DOCUMENT_DIRECT:
            case DOCUMENT_INDIRECT:
                return true;
            default:
                return false;
        }
    }

    private static String tagPrefixes[] = {"<wr:else",          // ELSE
            "</wr:forEach",     // END_FOREACH
            "</wr:if",          // END_IF
            "</wr:link",        // END_LINK
            "<wr:forEach",      // FOREACH
            "<wr:html",         // OUTHTML
            "<wr:if",           // IF
            "<wr:import",       // IMPORT
            "<wr:link",         // LINK
            "<wr:query",        // QUERY
            "<wr:out",          // OUT
            "<wr:set",          // SET
            "<wr:chart",        // CHART
            "<wr:switch",       // SWITCH
            "</wr:switch",      // END_SWITCH
            "<wr:case",         // CASE
            "<wr:drillDown",    // DRILL_DOWN
            "</wr:drillDown",   // END_DRILL_DOWN
            "<wr:bookmark",     // BOOKMARK
            "<wr:repeat",       // REPEAT
            "</wr:repeat",      // END_REPEAT
            "<wr:rowExpand",    // ROWEXPAND
            "</wr:rowExpand",   // END_ROWEXPAND
            "<wr:columnExpand",     // COLUMNEXPAND
            "</wr:columnExpand",    // END_COLUMNEXPAND
            "<wr:text", // TEXT
            "<wr:number", // NUMBER
            "<wr:date", // DATE
            "<wr:imageBitmap", // IMAGE_DIRECT
            "<wr:document" // DOCUMENT
    };

    public static final int ELSE = 1;
    public static final int END_FOREACH = 2;
    public static final int END_IF = 3;
    public static final int END_LINK = 4;
    public static final int FOREACH = 6;
    private static final int OUT_HTML_TYPE = 7;
    public static final int IF = 8;
    public static final int IMPORT = 9;
    public static final int LINK = 10;
    public static final int QUERY = 11;
    public static final int OUT = 12;
    public static final int SET = 14;
    public static final int CHART = 15;
    public static final int SWITCH = 21;
    public static final int END_SWITCH = 22;
    public static final int CASE = 23;
    public static final int DRILL_DOWN = 24;
    public static final int END_DRILL_DOWN = 25;
    public static final int BOOKMARK = 26;
    public static final int REPEAT = 27;
    public static final int END_REPEAT = 28;
    public static final int ROWEXPAND = 29;
    public static final int END_ROWEXPAND = 30;
    public static final int COLUMNEXPAND = 31;
    public static final int END_COLUMNEXPAND = 32;
    public static final int TEXT = 33;
    public static final int NUMBER = 34;
    public static final int DATE = 35;
    public static final int IMAGE_DIRECT = 36;
    public static final int IMAGE_INDIRECT = 37;
    public static final int DOCUMENT_DIRECT = 38;
    public static final int DOCUMENT_INDIRECT = 39;

    static {
        valueIsSelect = false;
        // The field is read once, when the class loads. The declaration below has no initializer,
        // so the value set here is kept.
        valueIsSelect = SystemProperties.Props.getBoolean("tag.value.is.select");
    }

    private static boolean valueIsSelect;

    private final static int tagTypes[] = {ELSE,
            END_FOREACH,
            END_IF,
            END_LINK,
            FOREACH,
            OUT_HTML_TYPE,
            IF,
            IMPORT,
            LINK,
            QUERY,
            OUT,
            SET,
            CHART,
            SWITCH,
            END_SWITCH,
            CASE,
            DRILL_DOWN,
            END_DRILL_DOWN,
            BOOKMARK,
            REPEAT,
            END_REPEAT,
            ROWEXPAND,
            END_ROWEXPAND,
            COLUMNEXPAND,
            END_COLUMNEXPAND,
            TEXT,
            NUMBER,
            DATE,
            IMAGE_DIRECT,
            DOCUMENT_DIRECT
    };

    private ErrorHandling errorHandling = null;

    /**
     * Create a random GUID.
     *
     * @return guid
     */
    public static String generateGuid() {
        // The 8-character length is relied on by the fixed 14-character cut in toTextNoGuid and
        // removeGuidsFromTagText.
        return RandomStringUtils.randomAlphanumeric(8);
    }

    /**
     * Create an instance based on tag text.
     *
     * @param attributes tag text
     * @param tagType    type of tag (as defined by subclasses)
     */
    protected BaseTag(Map attributes, int tagType, int nestLevel) throws TagException {
        // The caller's map is copied, so the renames below do not change it. A missing id is
        // filled with a new 8-character guid.
        this.attributes = new HashMap<>(attributes);
        if (!this.attributes.containsKey(PROP_GUID))
            this.attributes.put(PROP_GUID, generateGuid());

        level = nestLevel;

        if (this.attributes.containsKey("evaluate")) {
            // The source values are read from the original map argument, not the copy. The renames
            // run in the order evaluate, test, value; the last one present decides the final
            // select, overwriting any select given directly.
            String select = (String) attributes.get("evaluate");
            select = toEvaluateExpression(select);
            this.attributes.put(PROP_SELECT, select);
            this.attributes.remove("evaluate");
        }
        if (this.attributes.containsKey("test")) {
            String select = (String) attributes.get("test");
            select = toEvaluateExpression(select);
            this.attributes.put(PROP_SELECT, select);
            this.attributes.remove("test");
        }
        if (this.attributes.containsKey("value")) {
            String select = (String) attributes.get("value");
            // A value becomes a literal select prefixed with "'". With "tag.value.is.select" set
            // and a value containing "${", '/' or '@', the value is kept as a select without the
            // prefix.
            this.attributes.put(PROP_SELECT, "'" + select);
            if (valueIsSelect && (select.indexOf("${") != -1 || select.indexOf("/") != -1 || select.indexOf("@") != -1))
                this.attributes.put(PROP_SELECT, select);
            this.attributes.remove("value");
        }
        if (this.attributes.containsKey("title")) {
            this.attributes.put(PROP_TITLE, (String) attributes.get("title"));
            this.attributes.remove("title");
        }
    }

    /**
     * Create a copy of a tag.
     *
     * @param src source tag
     */
    protected BaseTag(BaseTag src) {
        super(src);
        // The guid is put into the map that the field starts with and then replaced by a copy of
        // the source attributes on the next lines, so the copy ends up with the source tag's id.
        attributes.put(PROP_GUID, generateGuid());
        level = src.level;
        attributes = new HashMap<>(src.attributes);
    }

    /**
     * Return the tag text.
     *
     * @param tag       raw start of tag text
     * @param tagType   type of tag (used for attribute ordering)
     * @param selfContained true if tag is self contained
     * @param obfuscatePasswords true to scrub passwords from the attribute values
     * @return the text of this tag.
     */
    protected String toTagText(String tag, int tagType, boolean selfContained, boolean obfuscatePasswords) throws TagException {
        TagAttributes ta = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tagType);
        String[] attrs = ta.getSelect() == null ? new String[0] : ta.getSelect().getAllowed();
        TagAttributes.TagItem[] items = ta.getAttributes();

        StringBuffer buf = new StringBuffer(tag);
        if (attributes != null && attributes.size() > 0) {
            // A copy is used so that each attribute written in the select or allowed order can be
            // removed without changing the tag.
            Map copyAttrs = new HashMap(attributes);
            // Attributes are written in a fixed order: the allowed select names first, then the
            // declared attributes, then all others sorted alphabetically as key='value' strings.
            // Empty values are left out, and every value is trimmed and XML-escaped inside single
            // quotes.
            for (int ind = 0; ind < attrs.length; ind++) {
                String ss = (String) copyAttrs.get(attrs[ind]);
                if (!StringUtils.isNullOrEmpty(ss)) {
                    if (obfuscatePasswords)
                        ss = StringUtils.scrubPassword(ss);
                    buf.append(" ").append(attrs[ind]).append("='").append(XmlEscaper.escape(ss.trim(), false)).append("'");
                    copyAttrs.remove(attrs[ind]);
                }
            }
            for (int ind = 0; ind < items.length; ind++) {
                String ss = (String) copyAttrs.get(items[ind].getName());
                if (!StringUtils.isNullOrEmpty(ss)) {
                    if (obfuscatePasswords)
                        ss = StringUtils.scrubPassword(ss);
                    buf.append(" ").append(items[ind].getName()).append("='").append(XmlEscaper.escape(ss.trim(), false)).append("'");
                    copyAttrs.remove(items[ind].getName());
                }
            }
            // add in any that are not in the allowed list
            List unk = new ArrayList();
            Iterator it = copyAttrs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                String key = (String) item.getKey();
                String value = (String) item.getValue();
                if (StringUtils.isNullOrEmpty(value))
                    continue;
                if (obfuscatePasswords)
                    value = StringUtils.scrubPassword(value);
                unk.add(key + "='" + XmlEscaper.escape(value.trim(), false) + "'");
            }

            if (unk.size() > 0) {
                // Sorting the unknown attributes keeps the text stable across runs, since HashMap
                // iteration order is not defined.
                String[] addl = (String[]) unk.toArray(new String[unk.size()]);
                Arrays.sort(addl);
                for (int ind = 0; ind < addl.length; ind++)
                    buf.append(" ").append(addl[ind]);
            }
        }
        if (selfContained)
            buf.append("/>");
        else
            buf.append(">");
        return buf.toString();
    }

    public static boolean useChildStyles(BaseTag tag, ReportProperties props) {
        // A tag attribute can only turn child styles off. Any value other than "false" leaves the
        // property setting in force.
        boolean childStyles = props.getBoolean("import.use.child.styles");
        if (tag != null) {
            String attr = tag.getAttribute("use-child-styles");
            if (!StringUtils.isNullOrEmpty(attr)) {
                if (attr.equals("false"))
                    childStyles = false;
            }
        }
        if (log.isInfoEnabled())
            log.info("import.use.child.styles set to " + childStyles);
        return childStyles;
    }

    /**
     * Create a tag element based on tag text.
     *
     * @param text        tag text
     * @param nestLevel   nesting level of tags (outermost is 0)
     * @param ignoreErrors true if silently ignore some tag errors
     * @return the resulting tag (or null if not a tag)
     */
    public static BaseTag factory(String text, int nestLevel, boolean ignoreErrors) throws TagException {
        return factory(text, nestLevel, ignoreErrors, false);
    }

    /**
     * Create a tag element based on tag text.
     *
     * @param text        tag text
     * @param nestLevel   nesting level of tags (outermost is 0)
     * @param ignoreErrors true if silently ignore some tag errors
     * @param setSelectExplicit sanity check select value to ensure it includes select mode prefix chars.
     * @return the resulting tag (or null if not a tag)
     */
    public static BaseTag factory(String text, int nestLevel, boolean ignoreErrors, boolean setSelectExplicit) throws TagException {
        text = text.trim();
        // Text of 3 characters or fewer, or text not wrapped in '<' and '>', is not a tag and
        // yields null rather than an error.
        if ((text.length() <= 3) || (text.charAt(0) != '<') || (text.charAt(text.length() - 1) != '>'))
            return null;

        // Whitespace right after '<' and right before '>' is removed, so "< wr:out />" matches the
        // prefixes as "<wr:out/>".
        while ((text.length() > 1) && (Character.isWhitespace(text.charAt(1))))
            text = "<" + text.substring(2);
        while ((text.length() > 1) && (Character.isWhitespace(text.charAt(text.length() - 2))))
            text = text.substring(0, text.length() - 2) + ">";
        int typ = 0;
        int len = 0;
        // The first matching prefix wins. tagPrefixes and tagTypes are parallel arrays, so an
        // entry added to one needs its match at the same index in the other.
        for (int chk = 0; chk < tagPrefixes.length; chk++) {
            String str = tagPrefixes[chk];
            if (text.regionMatches(0, str, 0, str.length())) {
                // None of the prefixes ends in '>', so this check always runs. The character after
                // the prefix must be a blank, '/' or '>', so "<wr:if" does not match "<wr:ifx" and
                // "<wr:link" does not match a longer name.
                if (str.charAt(str.length() - 1) != '>') {
                    if (text.length() < str.length())
                        continue;
                    char ch = text.charAt(str.length());
                    if ((ch != ' ') && (ch != '/') && (ch != '>'))
                        continue;
                }
                typ = tagTypes[chk];
                len = str.length();
                break;
            }
        }
        if (typ == 0)   // not a tag
            return null;

        // A "/" just before the final '>' marks a self-contained tag. It is left out of the
        // attribute text below.
        boolean selfContained = ((text.length() >= 3) && (text.charAt(text.length() - 2) == '/'));
        String tagAttributes;
        if (len < (text.length() - 1))
            // tag attributes without < >'s or final /
            tagAttributes = text.substring(len, (selfContained) ? (text.length() - 2) : (text.length() - 1)).trim();
        else
            tagAttributes = "";

        // sometimes tags come in with various kinds of left and right single quotes instead of apostrophes in them
        StringBuffer buf = new StringBuffer();
        for (int index = 0; index < tagAttributes.length(); index++)
            switch (tagAttributes.charAt(index)) {
                // Typographic single quotes and the code units 0x92 and 0x94 are normalized to
                // ASCII quotes before parsing, so attribute values typed with smart quotes still
                // parse.
                case (char) 0x92:
                case '\u2018':
                case '\u2019':
                    buf.append('\'');
                    break;
                case (char) 0x94:
                case '\u201c':
                case '\u201d':
                    buf.append('"');
                    break;
                default:
                    buf.append(tagAttributes.charAt(index));
                    break;
            }
        tagAttributes = buf.toString();

        Map map = null;
        if (typ > 0) {
            map = new HashMap();
            try {
                XmlEscaper xp = new XmlEscaper(tagAttributes);
                while (xp.hasNext()) {
                    XmlEscaper.Attribute pair = (XmlEscaper.Attribute) xp.next();
                    map.put(pair.getName(), pair.getValue());
                }
            } catch (Exception ex) {
                // Each attribute pair parsed from the tag text is stored as is, so a repeated key
                // keeps the value that comes last. A parse failure only aborts when ignoreErrors
                // is false; otherwise the attributes read so far are kept.
                if (!ignoreErrors)
                    throw new TagException(10, ex.getMessage(), null);
            }
        }

        // make sure any select is written explicitly. They can be by design, but that should be the exception.
        if (setSelectExplicit) {
            // The map is always created at this point because typ is positive. A select without a
            // leading '!', '=' or "'" gets '!' so it reads explicitly as a selection.
            String select = (String) map.get(PROP_SELECT);
            if (select != null && select.length() > 0) {
                if ((!select.startsWith(BaseTag.START_SELECT) && !select.startsWith(BaseTag.START_EVALUATE) && !select.startsWith(BaseTag.START_LITERAL)))
                    map.put(PROP_SELECT, BaseTag.START_SELECT + select);
            }
        }

        try {
            switch (typ) {
                case ELSE:
                    return new ElseTag(map, selfContained, nestLevel, ignoreErrors);
                case END_FOREACH:
                    return new EndForEachTag(map, selfContained, nestLevel, ignoreErrors);
                case END_IF:
                    return new EndIfTag(map, selfContained, nestLevel, ignoreErrors);
                case END_LINK:
                    return new EndLinkTag(map, selfContained, nestLevel, ignoreErrors);
                case FOREACH:
                    return new ForEachTag(map, selfContained, nestLevel, ignoreErrors);
                case OUT_HTML_TYPE:
                    // The html prefix is parsed as an out tag, with its type attribute forced to
                    // HTML.
                    map.put(PROP_TYPE, "HTML");
                    return new OutTag(map, selfContained, ignoreErrors);
                case IF:
                    return new IfTag(map, selfContained, nestLevel, ignoreErrors);
                case IMPORT:
                    return new ImportTag(map, selfContained, ignoreErrors);
                case LINK:
                    return new LinkTag(map, selfContained, nestLevel, ignoreErrors);
                case QUERY:
                    return new QueryTag(map, selfContained, ignoreErrors);
                case OUT:
                    return new OutTag(map, selfContained, ignoreErrors);
                case SET:
                    return new SetTag(map, selfContained, ignoreErrors);
                case CHART:
                    return new ChartTag(map, selfContained, ignoreErrors);
                case SWITCH:
                    return new SwitchTag(map, selfContained, nestLevel, ignoreErrors);
                case END_SWITCH:
                    return new EndSwitchTag(map, selfContained, nestLevel, ignoreErrors);
                case CASE:
                    return new CaseTag(map, selfContained, nestLevel, ignoreErrors);
                case DRILL_DOWN:
                    return new DrillDownTag(map, selfContained, nestLevel, ignoreErrors);
                case END_DRILL_DOWN:
                    return new EndDrillDownTag(map, selfContained, nestLevel, ignoreErrors);
                case BOOKMARK:
                    return new BookmarkTag(map, selfContained, ignoreErrors);
                case REPEAT:
                    return new RepeatTag(map, selfContained, nestLevel, ignoreErrors);
                case END_REPEAT:
                    return new EndRepeatTag(map, selfContained, nestLevel, ignoreErrors);
                case ROWEXPAND:
                    return new RowExpandTag(map, selfContained, nestLevel, ignoreErrors);
                case END_ROWEXPAND:
                    return new EndRowExpandTag(map, selfContained, nestLevel, ignoreErrors);
                case COLUMNEXPAND:
                    return new ColumnExpandTag(map, selfContained, nestLevel, ignoreErrors);
                case END_COLUMNEXPAND:
                    return new EndColumnExpandTag(map, selfContained, nestLevel, ignoreErrors);
                case TEXT:
                    return new TextTag(map, selfContained, ignoreErrors);
                case NUMBER:
                    return new NumberTag(map, selfContained, ignoreErrors);
                case DATE:
                    return new DateTag(map, selfContained, ignoreErrors);
                case IMAGE_DIRECT:
                case IMAGE_INDIRECT:
                    return new ImageTag(map, selfContained, ignoreErrors);
                case DOCUMENT_DIRECT:
                case DOCUMENT_INDIRECT:
                    return new DocumentTag(map, selfContained, ignoreErrors);
            }
        } catch (TagException te) {
            // A constructor failure is rethrown with the full tag text attached. A type that has
            // no case below falls through to error 13.
            throw new TagException(te, text);
        }
        throw new TagException(13, "type = " + typ, null);
    }

    /**
     * Convert tag to another type of tag (used during updates).
     *
     * @param typ new type of tag
     * @return new tag.
     */
    public BaseTag convert(int typ) throws TagException {
        // Converting to the tag's current type returns this same object, not a copy.
        if (getXmlType() == typ) {
            DebugException2.breakIfDebug();
            return this;
        }
        switch (typ) {
            case ELSE:
                return new ElseTag(attributes, true, level, true);
            case END_FOREACH:
                return new EndForEachTag(attributes, false, level, true);
            case END_IF:
                return new EndIfTag(attributes, false, level, true);
            case END_LINK:
                return new EndLinkTag(attributes, false, level, true);
            case FOREACH:
                return new ForEachTag(attributes, false, level, true);
            case OUT_HTML_TYPE:
                // This writes the type into this tag's own attributes before building the new tag
                // from them.
                attributes.put(PROP_TYPE, "HTML");
                return new OutTag(attributes, true, true);
            case IF:
                return new IfTag(attributes, false, level, true);
            case IMPORT:
                return new ImportTag(attributes, true, true);
            case LINK:
                return new LinkTag(attributes, false, level, true);
            case QUERY:
                return new QueryTag(attributes, true, true);
            case OUT:
                return new OutTag(attributes, true, true);
            case SET:
                return new SetTag(attributes, true, true);
            case CHART:
                return new ChartTag(attributes, true, true);
            case DRILL_DOWN:
                return new DrillDownTag(attributes, false, level, true);
            case END_DRILL_DOWN:
                return new EndDrillDownTag(attributes, false, level, true);
            case BOOKMARK:
                return new BookmarkTag(attributes, true, true);
            case REPEAT:
                return new RepeatTag(attributes, false, level, true);
            case END_REPEAT:
                return new EndRepeatTag(attributes, false, level, true);
            case ROWEXPAND:
                return new RowExpandTag(attributes, false, level, true);
            case END_ROWEXPAND:
                return new EndRowExpandTag(attributes, false, level, true);
            case COLUMNEXPAND:
                return new ColumnExpandTag(attributes, false, level, true);
            case END_COLUMNEXPAND:
                return new EndColumnExpandTag(attributes, false, level, true);
            case TEXT:
                return new TextTag(attributes, true, true);
            case NUMBER:
                return new NumberTag(attributes, true, true);
            case DATE:
                return new DateTag(attributes, true, true);
            case IMAGE_DIRECT:
            case IMAGE_INDIRECT:
                return new ImageTag(attributes, true, true);
            case DOCUMENT_DIRECT:
            case DOCUMENT_INDIRECT:
                return new DocumentTag(attributes, true, true);
        }
        throw new TagException(13, "type = " + typ, this);
    }

    @Override
    public int hashCode() {
        // The XOR of the attribute values does not depend on iteration order, and the keys do not
        // affect it. Any value change alters the hash, but it is also mixed with super.hashCode().
        int num = super.hashCode() ^ getXmlType();
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            num ^= entry.getValue().hashCode();
        }
        return num;
    }

    /**
     * Create a tag element based on a type and a map.
     *
     * @param typ            type of tag
     * @param map            parsed attributes of tag
     * @param nestLevel      nesting level of tags (outermost is 0)
     * @param ignoreErrors true if silently ignore some tag errors
     * @return the resulting tag
     */
    public static BaseTag factory(int typ, Map map, int nestLevel, boolean ignoreErrors) throws TagException {
        switch (typ) {
            case ELSE:
                return new ElseTag(map, true, nestLevel, ignoreErrors);
            case END_FOREACH:
                return new EndForEachTag(map, false, nestLevel, ignoreErrors);
            case END_IF:
                return new EndIfTag(map, false, nestLevel, ignoreErrors);
            case END_LINK:
                return new EndLinkTag(map, false, nestLevel, ignoreErrors);
            case FOREACH:
                return new ForEachTag(map, false, nestLevel, ignoreErrors);
            case OUT_HTML_TYPE:
                map.put(PROP_TYPE, "HTML");
                return new OutTag(map, true, ignoreErrors);
            case IF:
                return new IfTag(map, false, nestLevel, ignoreErrors);
            case IMPORT:
                return new ImportTag(map, true, ignoreErrors);
            case LINK:
                return new LinkTag(map, false, nestLevel, ignoreErrors);
            case QUERY:
                return new QueryTag(map, true, ignoreErrors);
            case OUT:
                return new OutTag(map, true, ignoreErrors);
            case SET:
                return new SetTag(map, true, ignoreErrors);
            case CHART:
                return new ChartTag(map, true, ignoreErrors);
            case SWITCH:
                return new SwitchTag(map, false, nestLevel, ignoreErrors);
            case END_SWITCH:
                return new EndSwitchTag(map, false, nestLevel, ignoreErrors);
            case CASE:
                return new CaseTag(map, true, nestLevel, ignoreErrors);
            case DRILL_DOWN:
                return new DrillDownTag(map, true, nestLevel, ignoreErrors);
            case END_DRILL_DOWN:
                return new EndDrillDownTag(map, false, nestLevel, ignoreErrors);
            case BOOKMARK:
                return new BookmarkTag(map, true, ignoreErrors);
            case REPEAT:
                return new RepeatTag(map, false, nestLevel, ignoreErrors);
            case END_REPEAT:
                return new EndRepeatTag(map, false, nestLevel, ignoreErrors);
            case ROWEXPAND:
                return new RowExpandTag(map, false, nestLevel, ignoreErrors);
            case END_ROWEXPAND:
                return new EndRowExpandTag(map, false, nestLevel, ignoreErrors);
            case COLUMNEXPAND:
                return new ColumnExpandTag(map, false, nestLevel, ignoreErrors);
            case END_COLUMNEXPAND:
                return new EndColumnExpandTag(map, false, nestLevel, ignoreErrors);
            case TEXT:
                return new TextTag(map, true, ignoreErrors);
            case NUMBER:
                return new NumberTag(map, true, ignoreErrors);
            case DATE:
                return new DateTag(map, true, ignoreErrors);
            case IMAGE_DIRECT:
            case IMAGE_INDIRECT:
                return new ImageTag(map, true, ignoreErrors);
            case DOCUMENT_DIRECT:
            case DOCUMENT_INDIRECT:
                return new DocumentTag(map, true, ignoreErrors);
        }
        throw new TagException(13, "type = " + typ, null);
    }

    /**
     * Create a copy of an existing tag element.
     *
     * @param src source tag
     * @return the resulting tag
     */
    public static BaseTag factory(BaseTag src) throws TagException {
        // Copying only supports the types listed here. Image, document and HTML-out tags reach
        // error 13.
        switch (src.getXmlType()) {
            case ELSE:
                return new ElseTag((ElseTag) src);
            case END_FOREACH:
                return new EndForEachTag((EndForEachTag) src);
            case END_IF:
                return new EndIfTag((EndIfTag) src);
            case END_LINK:
                return new EndLinkTag((EndLinkTag) src);
            case FOREACH:
                return new ForEachTag((ForEachTag) src);
            case IF:
                return new IfTag((IfTag) src);
            case IMPORT:
                return new ImportTag((ImportTag) src);
            case LINK:
                return new LinkTag((LinkTag) src);
            case QUERY:
                return new QueryTag((QueryTag) src);
            case OUT:
                return new OutTag((OutTag) src);
            case SET:
                return new SetTag((SetTag) src);
            case CHART:
                return new ChartTag((ChartTag) src);
            case SWITCH:
                return new SwitchTag((SwitchTag) src);
            case END_SWITCH:
                return new EndSwitchTag((EndSwitchTag) src);
            case CASE:
                return new CaseTag((CaseTag) src);
            case DRILL_DOWN:
                return new DrillDownTag((DrillDownTag) src);
            case END_DRILL_DOWN:
                return new EndDrillDownTag((EndDrillDownTag) src);
            case BOOKMARK:
                return new BookmarkTag((BookmarkTag) src);
            case REPEAT:
                return new RepeatTag((RepeatTag) src);
            case END_REPEAT:
                return new EndRepeatTag((EndRepeatTag) src);
            case ROWEXPAND:
                return new RowExpandTag((RowExpandTag) src);
            case END_ROWEXPAND:
                return new EndRowExpandTag((EndRowExpandTag) src);
            case COLUMNEXPAND:
                return new ColumnExpandTag((ColumnExpandTag) src);
            case END_COLUMNEXPAND:
                return new EndColumnExpandTag((EndColumnExpandTag) src);
            case TEXT:
                return new TextTag((TextTag) src);
            case NUMBER:
                return new NumberTag((NumberTag) src);
            case DATE:
                return new DateTag((DateTag) src);
        }
        throw new TagException(13, "type = " + src.getXmlType(), src);
    }


    /**
     * Return an attribute from this tag. It will handle any embedded html characters ("&...;") and return the value un-encoded.
     *
     * @param map parsed attributes of tag
     * @param key attribute key to search for
     * @return attribute value
     */
    protected static String getAttribute(Map map, String key) {
        Object obj = map.get(key);
        if (obj != null) {
            try {
                // Entity-encoded values are decoded. If decoding fails, the raw value is returned,
                // and a missing key yields "".
                return XmlEscaper.unescape((String) obj);
            } catch (UnsupportedEncodingException e) {
                return (String) obj;
            }
        }

        return "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;

        BaseTag tag = (BaseTag) obj;

        if (getXmlType() != tag.getXmlType())
            return false;

        // Sizes are compared first, so the per-key loop below only has to check one direction.
        // Values are compared with the other tag's trimmed getAttribute, so a stored value with
        // surrounding blanks never equals it.
        if (attributes.size() != tag.attributes.size())
            return false;

        // check attributes
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!tag.containsAttribute((String) entry.getKey()))
                return false;
            String value = tag.getAttribute((String) entry.getKey());
            if (!value.equals(entry.getValue()))
                return false;
        }
        return true;
    }

    /*
     * return the name of the node that corresponds to this tag
     */
    public abstract String tagNodeName();

    static final private char[] pathSeparators = new char[]{'.', '/', '\\', '[', '@'};
    static final private String trailingQuoteChars = "'\"])";
    static final private String selectDelimiters = "[]()'\"";
    static private String quoteChars = "'\"";

    public static String indexProperty(String prop, int graph) {
        return MessageFormat.format(prop, Integer.toString(graph));
    }

    public static String indexProperty(String prop, int graph, int data) {
        return MessageFormat.format(prop, Integer.toString(graph), Integer.toString(data));
    }


    /**
     * Strip the leading select mode prefix from the query and check for an unterminated ${.
     */
    public static String cleanQuery(String query, int queryMode) throws DataSourceException {
        // Only one leading prefix is removed, so "!'x" becomes "'x". A query that starts with "${"
        // and has no "}" anywhere is rejected with error 26.
        if (query.startsWith(START_LITERAL))       // 'xyz
            query = query.substring(1);
        else if (query.startsWith(START_SELECT))       // !xyz
            query = query.substring(1);
        else if (query.startsWith(START_EVALUATE))       // =xyz
            query = query.substring(1);

        if (query.startsWith("${") && !query.contains("}")) {
            throw new DataSourceException("Mis-matched ${...} in select: " + query, 26);
        }
        return query;
    }

    public ErrorHandling getErrorHandling() {
        // The error-handling settings are parsed once and cached. A later change to the
        // error-handling attribute does not update them.
        if (errorHandling == null)
            errorHandling = new ErrorHandling(getAttribute(PROP_ERROR_HANDLING));
        return errorHandling;
    }

    /**
     * Return the name of the datasource of this tag, if it has one.
     *
     * @return DataSource name or empty if none.
     */
    @Override
    public String getDataSourceName() {
        return getDatasource();
    }

    /**
     * Return the nickname or title of this tag. This is used for the report definition and must uniquely identify
     * the field/tag (unlike tag which is embedded in a template tag that can have duplicates).
     *
     * @return Title of this tag.
     */
    @Override
    public String getNickname() {
        if (attributes.containsKey(PROP_TITLE))
            return attributes.get(PROP_TITLE);
        return "";
    }

    /**
     * Return the name portion of the tag (i.e. OutTag yields "out").
     *
     * @return name of the tag.
     */
    @Override
    public String getTagName() {
        return tagNodeName().toLowerCase();
    }

    public static String getFormatSubProp(String format, String name) {
        if (StringUtils.isNullOrEmpty(format))
            return null;
        // The format is a ';'-separated list of name:value pairs. Names are matched trimmed and
        // without regard to case, the first match wins, and a pair that splits into other than two
        // parts is skipped. For example, "a:1;B : 2" with name "b" yields " 2", with the value not
        // trimmed. An empty format or no match yields null.
        String[] props = format.split(";");
        Spliterator<String> split = Arrays.spliterator(props);
        NameValueSearchResult result = new NameValueSearchResult(name);
        Consumer<String> lookup = prop -> {
            String[] parts = prop.split(":");
            if (parts.length == 2 && parts[0].trim().toLowerCase().equals(result.name)) {
                result.value = parts[1];
                result.found = true;
            }
        };
        while (!result.found && split.tryAdvance(lookup)) {
        }
        return result.value;
    }

    private static class NameValueSearchResult {
        String name;
        String value;
        boolean found;

        NameValueSearchResult(String name) {
            this.name = name.trim().toLowerCase();
        }
    }

    public void scrubUnneededCharacterCodes() {
        // The encoded underscore "_x005F_" is turned back into "_". An empty select is removed
        // from the attributes by setAttribute.
        String select = getAttribute(BaseTag.PROP_SELECT);
        if (select.contains("_x005F_"))
            select = select.replace("_x005F_", "_");
        setAttribute(BaseTag.PROP_SELECT, select);
    }

    @Override
    public String queryableName() {
        return "tags";
    }

    /**
     * Convert the credentials and source attributes into a connection-string attribute.
     */
    protected void handleConnectionString() {
        StringBuilder connStr = new StringBuilder();
        boolean hasCredentials = containsAttribute("credentials");
        if (hasCredentials) {
            // credentials is split at ':' into user and password. An empty user or password is
            // left out, but AccessProvider=Basic is still added. A value such as "u:p:x" uses only
            // "u" and "p".
            String[] credentials = getAttribute("credentials").split(":");
            if (credentials[0].length() > 0)
                connStr.append("Username=" + credentials[0] + ';');
            if (credentials.length > 1 && credentials[1].length() > 0)
                connStr.append("Password=" + credentials[1] + ';');
            connStr.append("AccessProvider=Basic;");
            attributes.remove("credentials");
        }

        if (containsAttribute("source")) {
            String source = getAttribute("source");
            if (source.equals("FILE"))
                connStr.append("AccessProvider=FileSystem;");
            else if ((source.equals("URL") || source.equals("REST")) && !hasCredentials) // URL or REST without credentials is anonymous
                connStr.append("AccessProvider=Anonymous;");
            else if (source.equals("APP-CLASS"))
                connStr.append("AccessProvider=AllHttp;Resource=app-class;");
            else if (source.equals("ASSEMBLY"))
                connStr.append("AccessProvider=AllHttp;Resource=assembly;");
            else if (source.equals("SYSTEM-CLASS"))
                connStr.append("AccessProvider=AllHttp;Resource=system-class;");
            else if (source.equals("THREAD"))
                connStr.append("AccessProvider=AllHttp;Resource=thread;");
            else
                connStr.append("Resource=" + source + ';');
            attributes.remove("source");
            // SharePoint and REST sources add these entries after the Resource entry written
            // above.
            if (source.equals("SHAREPOINT")) {
                DebugException2.breakIfDebug();
                connStr.append("AccessProvider=SharePoint;");
            }
            if (source.equals("REST")) {
                connStr.append("CommunicationProtocol=rest;");
            }
        }
        // The connection-string attribute is only written when something was produced. An existing
        // connection-string is replaced.
        if (connStr.length() > 0) {
            attributes.put(PROP_CONNECTION_STRING, connStr.toString());
        }
    }
}
