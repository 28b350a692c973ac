/*
 * Models an output tag that turns a raw data value into text. The constructor normalizes the
 * attributes once: it folds the HTML, RTF and XML types into TEMPLATE, gives BARCODE a QR-Code
 * default, expands the SHORT/MEDIUM/LONG/FULL style names into patterns, and rewrites a pattern
 * attribute into an escaped format attribute. formatText later reads those attributes. It parses
 * string data through the input attribute, picks a locale and a format, and hands off to
 * ValueFormatter or StringTagFormatter. convertFormat undoes the escaping that the constructor
 * applied.
 */
package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.FormatPatterns;
import net.evsavo.util.LocaleParser;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.ValueFormatter;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * A template tag that may export the tag to the output.
 */
public class OutTag extends BaseTag {

    public static final String BARCODE_FORMAT = "barcode-format";
    public static final String BARCODE_FORMAT_CODE_39 = "Code-39";
    public static final String BARCODE_FORMAT_CODE_93 = "Code-93";
    public static final String BARCODE_FORMAT_CODE_128 = "Code-128";
    public static final String BARCODE_FORMAT_EAN_8 = "EAN-8";
    public static final String BARCODE_FORMAT_EAN_13 = "EAN-13";
    public static final String BARCODE_FORMAT_ITF_14 = "ITF-14";
    public static final String BARCODE_FORMAT_UPC_A = "UPC-A";
    public static final String BARCODE_FORMAT_UPC_E = "UPC-E";
    public static final String BARCODE_FORMAT_DATA_MATRIX = "Data-Matrix";
    public static final String BARCODE_FORMAT_AZTEC = "Aztec";
    public static final String BARCODE_FORMAT_PDF_417 = "PDF-417";
    public static final String BARCODE_FORMAT_QR_CODE = "QR-Code";
    public static final String BARCODE_FORMAT_CODABAR = "Codabar";

    private static Log logger = Log.getLogger(OutTag.class);

    OutTag(final OutTag src) {
        super(src);
    }

    public OutTag(final Map map, final boolean selfContained, final boolean ignoreErrors) throws TagException {
        super(map, 12, 0);

        // Runs first, so applyDateStyle and the pattern conversion below see the normalized type.
        if (containsAttribute("type"))
        {
            String type = getAttribute("type");
            if (type.equals("HTML") || type.equals("RTF")
                    || type.equals("XML"))
                attributes.put("type", "TEMPLATE");
            // Only a BARCODE tag whose barcode-format is missing or empty gets QR-Code.
            if (type.equals("BARCODE") && StringUtils.isNullOrEmpty(getAttribute(BARCODE_FORMAT)))
                setAttribute(BARCODE_FORMAT, BARCODE_FORMAT_QR_CODE);
        }
        if (containsAttribute("image-size"))
        {
            String type = getAttribute("image-size");
            if (type.equals("fill-width"))
                attributes.put("image-size", "container");
        }

        if (containsAttribute("input"))
        {
            String input = getAttribute("input");
            // A style name such as MEDIUM is replaced by the concrete pattern for the tag's type.
            // Any other value passes through unchanged.
            input = applyDateStyle(input, null);
            setAttribute("input", input);
        }

        // An explicit format attribute wins; otherwise the pattern is turned into one. For
        // example, type TIME with pattern HH:mm gives "category:time;format:HH^mm;". The ':' and
        // ';' inside the pattern are escaped to '^' and '~' so they are not read as sub-property
        // separators, and convertFormat reverses this.
        if (containsAttribute("pattern") && !containsAttribute("format"))
        {
            String input = getAttribute("pattern");
            input = applyDateStyle(input, null);
            String category = "";
            if ("NUMBER".equals(getAttribute("type")))
                category = "category:number;";
            else if ("DATE".equals(getAttribute("type")))
                category = "category:date;";
            else if ("TIME".equals(getAttribute("type")))
                category = "category:time;";
            input = input.replace(':', '^');
            input = input.replace(';', '~');
            setAttribute("format", category + "format:" + input + ";");
        }
        // Cleared once it has been folded into format, or when a format was already given.
        if (containsAttribute("pattern"))
            setAttribute("pattern", null);

        // Throws when the tag is not self-contained, unless ignoreErrors is set.
        if (!selfContained && !ignoreErrors)
            throw new TagException(12, this);
    }


    /**
     * Converts a SHORT, MEDIUM, LONG or FULL style name into the pattern for this tag's type.
     */
    private String applyDateStyle(final String input, final Locale defaultLocale)
    {
        // Returns the input unchanged when it is null or empty, or when it is anything other than
        // the four exact upper-case style names. For example, "short" or "yyyy-MM-dd" passes
        // through.
        if (StringUtils.isNullOrEmpty(input))
            return input;

        if (!(input.equals("SHORT") || input.equals("MEDIUM") || input.equals("LONG") || input.equals("FULL")))
            return input;

        return FormatPatterns.createFormat(getAttribute("type"), input, defaultLocale).getPattern();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public OutTag duplicate(final int copyProps, final int copyBody) {
        return new OutTag(this);

    }


    /**
     * Returns the format attribute if present, otherwise the pattern attribute, otherwise an empty
     * string.
     */
    public String getFormat() {
        String format = "";
        if (containsAttribute("format"))
            format = getAttribute("format");
        else if (containsAttribute("pattern"))
            format = getAttribute("pattern");

        return format;
    }


    @Override
    public String tagNodeName() {
        return "Out";
    }

    @Override
    public String toText(final boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:out", 12, true, obfuscatePasswords);
    }

    @Override
    public String toDisplay(final int type) {
        return toDisplay(type, "[out]");
    }

    @Override
    public String textTagInObject() {
        final OutTag tag = new OutTag(this);

        tag.reduceToObjectAttributes();
        return tag.getFullTag();
    }

    @Override
    public void reduceToObjectAttributes() {
        removeBitmapObjectAttributes();
    }

    @Override
    public boolean isControl() {
        return false;
    }

    @Override
    public int getXmlType() {
        return OUT;
    }


    /**
     * Converts rawValue to text in a fixed order. An empty input yields the default attribute, and
     * raw types return the value as text. String data is parsed by dataToRaw using the locale from
     * the input attribute, and returnRaw stops there. The format argument is preferred over the
     * format attribute, and the format attribute's locale over the given locale. With safeMode,
     * any exception yields the unformatted value's text instead of a DataSourceException.
     */
    public ValueFormatter.FormattedValue formatText(Object rawValue, String format, Locale locale, final boolean returnRaw, final boolean safeMode) throws DataSourceException {
        try {
            if (StringUtils.isNullOrEmptyString(rawValue))
                return defaultResult();
            else if (isRawType())
                return toResult(rawValue);


            if (rawValue instanceof String)
                rawValue = dataToRaw((String) rawValue, localeFromFormat(getAttribute("input"), locale));
            if (returnRaw) return toResult(rawValue);

            locale = localeFromFormat(getAttribute("format"), locale);
            format = preferredOr(format, getAttribute("format"));


            // A date with no format keeps its own text unless date.format.mode is legacy14, in
            // which case DATE and BOTH get fixed patterns. BOTH outside legacy14 only logs a
            // warning and falls through to the plain text.
            if (StringUtils.isNullOrEmpty(format) && rawValue instanceof EvsavoDateTime) {
                String mode = EvsavoWrapper.getProperty("date.format.mode");
                String tagType = getAttribute("type");
                if (tagType.equals("BOTH") && (mode == null || !mode.equals("legacy14")))
                    logger.warn("Tag type is set to 'BOTH', but date.format.mode is not 'legacy14'.  Reverting to Tag Type 'DATE'");

                if (tagType.equals("DATE") && mode != null && mode.equals("legacy14"))
                    return toResult(((EvsavoDateTime) rawValue).toString("MMM dd, yyyy"));
                if (tagType.equals("BOTH") && mode != null && mode.equals("legacy14"))
                    return toResult(((EvsavoDateTime) rawValue).toString("MMM dd, yyyy h:mm:ss a"));

                return toResult(rawValue);
            }

            // Takes the format sub-property and undoes the '^'/'~' escaping before formatting.
            if (!StringUtils.isNullOrEmpty(format)) {
                format = convertFormat(format);
                return ValueFormatter.formatValue(format, rawValue, locale);
            }

            if (!containsAttribute("type"))
                return toResult(rawValue);

            return new ValueFormatter.FormattedValue(StringTagFormatter.rawToText(rawValue, getAttribute("type"), getAttribute("pattern"), locale));
        } catch (Exception ex) {
            if (safeMode)
                return toResult(rawValue);

            throw new DataSourceException("format(" + rawValue + ", " + format + ") is not allowed", ex, 3);
        }

    }


    private ValueFormatter.FormattedValue defaultResult() {
        return toResult(getAttribute("default"));
    }

    /**
     * Bytes are widened as unsigned, so a byte of -1 becomes "255" rather than "-1".
     */
    private ValueFormatter.FormattedValue toResult(Object value) {
        if (value instanceof Byte)
            value = Byte.toUnsignedInt( (Byte)value );
        return new ValueFormatter.FormattedValue(value.toString());
    }


    /**
     * Lists the types whose values are returned with no parsing or formatting. The type attribute
     * is upper-cased first, so the comparison ignores case.
     */
    private boolean isRawType() {
        final String type = getAttribute("type").toUpperCase();
        return "BITMAP".equals(type) || "TEMPLATE".equals(type)
                || "HEX_TEMPLATE".equals(type) || "BASE64_TEMPLATE".equals(type)
                || "PDF".equals(type) || "TXT".equals(type);
    }


    private String preferredOr(String preffered, String backup) {
        return !StringUtils.isNullOrEmpty(preffered) ? preffered : backup;
    }


    private Object dataToRaw(String data, Locale loc) throws DataSourceException {
        // With neither a type nor an input attribute there is nothing to parse by, so the string
        // is kept as it is.
        if (!containsAttribute("type") && !containsAttribute("input"))
            return data;
        return StringTagFormatter.dataToRaw(data, getAttribute("type"), getAttribute("input"), loc, false);
    }


    /**
     * Takes the locale from the format's currency sub-property, otherwise from its locale
     * sub-property, and parses it with LocaleParser. With neither, or with an empty format,
     * defaultLoc is returned.
     */
    private Locale localeFromFormat(String format, Locale defaultLoc)
    {
        if (StringUtils.isNullOrEmpty(format))
            return defaultLoc;

        Locale loc = defaultLoc;
        String subPropValue = getFormatSubProp(format, "currency");

        if (StringUtils.isNullOrEmpty(subPropValue))
            subPropValue = getFormatSubProp(format, "locale");
        if (!StringUtils.isNullOrEmpty(subPropValue))
            loc = LocaleParser.toLocale(subPropValue);

        return loc;

    }


    public static String convertFormat(String format) {
        // take the format: sub-property first; ~ and ^ in it stand for ; and :
        String p2 = getFormatSubProp(format, "format");
        if (p2 != null)
            format = p2;
        if (format == null || format.length() == 0)
            return format;
        // Only when escapes are present: both are unescaped, DebugException2.breakIfDebug is
        // called if the result has whitespace at either end, and then the result is trimmed. For
        // example, "HH^mm~" becomes "HH:mm;".
        boolean foundTilde = format.indexOf('~') != -1;
        boolean foundCaret = format.indexOf('^') != -1;
        if (foundTilde || foundCaret) {
            if (foundTilde)
                format = format.replace('~', ';');
            if (foundCaret)
                format = format.replace('^', ':');
            if (Character.isWhitespace(format.charAt(0)) || Character.isWhitespace(format.charAt(format.length() - 1)))
                DebugException2.breakIfDebug();
            return format.trim();
        }
        // Without escapes the string is trimmed only if an end is whitespace, so an
        // already-trimmed string is returned as the same instance.
        return (Character.isWhitespace(format.charAt(0)) || Character.isWhitespace(format.charAt(format.length() - 1))) ? format.trim() : format;
    }

    @Override
    public String toString() {
        return "<wr:out ... />";
    }
}
