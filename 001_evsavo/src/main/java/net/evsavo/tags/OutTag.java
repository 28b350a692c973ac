/*
 * Turns the attribute map of an out tag into normalized attributes, then turns data values into
 * output text. The constructor rewrites attributes once: HTML, RTF and XML types become TEMPLATE,
 * BARCODE gets a QR-Code format when none is given, fill-width image size becomes container, and
 * the date style names in input and pattern are expanded. A pattern is moved into the format
 * attribute with ':' and ';' written as '^' and '~'. formatText later reads these attributes:
 * input controls parsing of string data, the format attribute supplies locale and format, and
 * convertFormat restores the escaped characters before Formatter runs.
 */
package net.evsavo.tags;

import java.util.Locale;
import java.util.Map;

import net.evsavo.env.ClassLogger;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugSupport;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.Formatter;
import net.evsavo.util.LocaleUtils;
import net.evsavo.util.ReportFormats;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * Outputs a field.
 */
public class OutTag extends BaseTag {
    /**
     * Attribute key that holds a barcode format; its value is one of the BARCODE_FORMAT_ names
     * below.
     */
    public static final String BARCODE_FORMAT = "barcode-format";

    public static final String BARCODE_FORMAT_AZTEC = "Aztec";
    public static final String BARCODE_FORMAT_CODABAR = "Codabar";
    public static final String BARCODE_FORMAT_CODE_39 = "Code-39";
    public static final String BARCODE_FORMAT_CODE_93 = "Code-93";
    public static final String BARCODE_FORMAT_CODE_128 = "Code-128";
    public static final String BARCODE_FORMAT_DATA_MATRIX = "Data-Matrix";
    public static final String BARCODE_FORMAT_EAN_8 = "EAN-8";
    public static final String BARCODE_FORMAT_EAN_13 = "EAN-13";
    public static final String BARCODE_FORMAT_ITF_14 = "ITF-14";
    public static final String BARCODE_FORMAT_PDF_417 = "PDF-417";
    public static final String BARCODE_FORMAT_QR_CODE = "QR-Code";
    public static final String BARCODE_FORMAT_UPC_A = "UPC-A";
    public static final String BARCODE_FORMAT_UPC_E = "UPC-E";

    /**
     * Shared by all instances; formatText uses it to warn about a BOTH type outside legacy14 date
     * mode.
     */
    private static ClassLogger log = ClassLogger.getLogger(OutTag.class);
    /**
     * Create a new tag with the attributes and node value from the src.
     *
     * @param src
     */
    OutTag(OutTag src) {
        // Copy used by duplicate and textTagInObject, so changes to the copy leave this tag
        // unchanged.
        super(src);
    }

    /**
     * Parse an Out tag.
     *
     * @param map
     * @param selfContained
     * @param ignoreErrors
     */
    public OutTag(Map map, boolean selfContained, boolean ignoreErrors) throws TagException {
        super(map, 12, 0);
        // The type checks here compare case-sensitively, so a lowercase "html" is left as it is.
        if (containsAttribute("type")) {
            String type = getAttribute("type");
            if (type.equals("HTML") || type.equals("RTF") || type.equals("XML"))
                attributes.put("type", "TEMPLATE");
            // Barcodes default to the QR code format
            if (type.equals("BARCODE") &&
                    StringUtils.isNullOrEmpty(getAttribute(BARCODE_FORMAT)))
                setAttribute(BARCODE_FORMAT, BARCODE_FORMAT_QR_CODE);
        }
        if (containsAttribute("image-size")) {
            String type = getAttribute("image-size");
            if (type.equals("fill-width"))
                attributes.put("image-size", "container");
        }
        if (containsAttribute("input")) {
            String input = getAttribute("input");
            //expand predefined date formats (SHORT, MEDIUM, etc.)
            input = expandDateStyle(input, (Locale)null);
            // Stored back so that later parsing in rawFromData sees an explicit pattern and not a
            // style name.
            setAttribute("input", input);
        }

        //convert the pattern attribute into a format attribute
        if (containsAttribute("pattern")) {
            // An explicit format attribute wins, and the pattern is then dropped without being
            // converted.
            if (!containsAttribute("format")) {
                String input = getAttribute("pattern");
                //expand predefined date formats (SHORT, MEDIUM, etc.)
                input = expandDateStyle(input, (Locale)null);

                String category = "";
                // The category prefix depends on the type attribute; other types get no prefix.
                if ("NUMBER".equals(getAttribute("type"))) category = "category:number;";
                else if ("DATE".equals(getAttribute("type"))) category = "category:date;";
                else if ("TIME".equals(getAttribute("type"))) category = "category:time;";

                // The characters ':' and ';' are escaped because they separate subproperties in
                // the format value. For example, pattern "HH:mm" with type TIME becomes format
                // "category:time;format:HH^mm;".
                input = input.replace(':', '^').replace(';', '~');
                setAttribute("format", category + "format:" + input + ";");
            }
            // Cleared in both branches, so after construction the formatting lives only in the
            // format attribute.
            setAttribute("pattern", null);
        }

        // An out tag must be self-contained; otherwise it is rejected unless errors are ignored.
        if (!selfContained && !ignoreErrors)
            throw new TagException(12, this);
    }

    private String expandDateStyle(String input, Locale locale) {
        if (StringUtils.isNullOrEmpty(input)) return input;
        // Only the four style names are expanded; any other value, such as "dd/MM/yyyy", is
        // returned unchanged.
        if (!input.equals("SHORT") && !input.equals("MEDIUM") && !input.equals("LONG") && !input.equals("FULL")) return input;//already expanded
        // The type attribute picks a date, time or other format for the style. The constructor
        // passes a null locale.
        return ReportFormats.createFormat(getAttribute("type"), input, locale).getPattern();
    }

    @Override
    public OutTag duplicate(int copyProps, int copyBody) {
        // copyProps and copyBody are ignored; the result is always a full copy.
        return new OutTag(this);
    }

    /**
     * Returns format for tag.
     *
     * @return format
     */
    public String getFormat() {
        // Returns "" when neither format nor pattern is present; format takes precedence over
        // pattern.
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
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:out", 12, true, obfuscatePasswords);
    }

    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[out]");
    }

    @Override
    public String textTagInObject() {
        // Reduces a copy, so this tag keeps its bitmap attributes.
        OutTag tag = new OutTag(this);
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
        return 12;
    }


    /**
     * Format value.
     * @param rawValue value to format; if null or empty the default attribute is returned
     * @param format format to use before the format attribute
     * @param locale default locale
     * @param returnRaw returns rawValue formatted for input if set to true
     * @param safeMode if set to false a DataSourceException is thrown in case of formatting errors, otherwise
     *                 the raw value is returned as string
     */
    public Formatter.FormatResult formatText(Object rawValue, String format, Locale locale, boolean returnRaw, boolean safeMode) throws DataSourceException {
        try {
            // Null or empty values skip parsing and formatting and print the default attribute.
            if (StringUtils.isNullOrEmptyString(rawValue)){
                return formatDefault();
            } else if (isTemplateType()) {
                return wrapValue(rawValue);
            } else if (rawValue instanceof String) {
                // The parsing locale comes from subproperties of the input attribute, not from the
                // format attribute.
                rawValue = rawFromData((String)rawValue, localeFor(getAttribute("input"), locale));
            }
            // With returnRaw, the parsed value is returned before the format locale or any format
            // is applied.
            if (returnRaw) return wrapValue(rawValue);
            // The locale is chosen again, this time from the format attribute's currency or locale
            // subproperty.
            locale = localeFor(getAttribute("format"), locale);
            // The format argument is used first; the format attribute is used only when the
            // argument is empty.
            format = firstNonEmpty(format, getAttribute("format"));
            if (StringUtils.isNullOrEmpty(format) && rawValue instanceof EvsavoDateTime) {
                String dateFormat = EvsavoWrapper.getProperty("date.format.mode");
                String type = getAttribute("type");
                // This only logs a warning. The later checks then fail, so the date falls through
                // to plain toString output.
                if (type.equals("BOTH") && (dateFormat == null || !dateFormat.equals("legacy14")))
                    log.warn("Tag type is set to 'BOTH', but date.format.mode is not 'legacy14'.  Reverting to Tag Type 'DATE'");
                // For example, in legacy14 mode a DATE type prints the date as text like "Jan 05,
                // 2024".
                if (type.equals("DATE") && dateFormat != null && dateFormat.equals("legacy14"))
                    // FORMAT: Converting Evsavo date format
                    return wrapValue(((EvsavoDateTime) rawValue).toString("MMM dd, yyyy"));
                if (type.equals("BOTH") && dateFormat != null && dateFormat.equals("legacy14"))
                    // FORMAT: Converting Evsavo date and time format
                    return wrapValue(((EvsavoDateTime) rawValue).toString("MMM dd, yyyy h:mm:ss a"));
                else
                    return wrapValue(rawValue);
            } if(!StringUtils.isNullOrEmpty(format)) {
                // Escaped '^' and '~' are turned back into ':' and ';' before Formatter sees the
                // format.
                format = convertFormat(format);
                return Formatter.format(format, rawValue, locale);
            } else if (!containsAttribute("type")) {
                return wrapValue(rawValue);
            } else{
                // A type with no format is rendered by type, using the pattern attribute and the
                // format locale.
                return new Formatter.FormatResult(StringTagFormatter.rawToText(rawValue, getAttribute("type"), getAttribute("pattern"), locale));
            }
        }catch(Exception e){
            // In safe mode any failure returns the value as it stood at that point, which is the
            // parsed value if parsing had already succeeded.
            if(safeMode) {
                return wrapValue(rawValue);
            }else {
                throw new DataSourceException("format(" + rawValue + ", " + format + ") is not allowed", e, 3);
            }
        }
    }

    private Formatter.FormatResult formatDefault() {
        return wrapValue(getAttribute("default"));
    }

    private Formatter.FormatResult wrapValue(Object value) {
        // A Byte is widened to unsigned, so (byte)-1 prints as "255" and not "-1".
        if (value instanceof Byte ) {
            value = Byte.toUnsignedInt((Byte)value);
        }
        return new Formatter.FormatResult(value.toString());
    }

    private boolean isTemplateType() {
        // Upper-casing makes the match case-insensitive, so "pdf" also counts as a template type.
        String type = getAttribute("type").toUpperCase();
        if ("BITMAP".equals(type) || "TEMPLATE".equals(type)
                || "HEX_TEMPLATE".equals(type) || "BASE64_TEMPLATE".equals(type)
                || "PDF".equals(type) || "TXT".equals(type)) return true;
        return false;
    }

    private String firstNonEmpty(String preffered, String backup){
        return !StringUtils.isNullOrEmpty(preffered) ? preffered: backup;
    }

    private Object rawFromData(String data, Locale locale) throws DataSourceException {
        // With neither type nor input set, there is nothing to parse by, so the string is used as
        // it is.
        if (!containsAttribute("type") && !containsAttribute("input"))
            return data;
        return StringTagFormatter.dataToRaw(data, getAttribute("type"), getAttribute("input"), locale, false);
    }

    /**
     * Returns the locale from the "currency" or "locale" subproperty, or the default locale
     * @param format format property values
     */
    private Locale localeFor(String format, Locale defaultLocale){
        // The default locale is returned when there are no subproperties or neither of them is
        // set.
        if (StringUtils.isNullOrEmpty(format)) return defaultLocale;

        Locale selectedLocale = defaultLocale;
        //currency takes precedence over locale
        String value = getFormatSubProp(format, "currency");
        if (StringUtils.isNullOrEmpty(value)) {
            value = getFormatSubProp(format, "locale");
        }
        if(!StringUtils.isNullOrEmpty(value)) {
            selectedLocale = LocaleUtils.fromString(value);
        }
        return selectedLocale;
    }

    /**
     * Uses the format subproperty if there is one, expands tilde and caret to
     * semicolon and colon and trims surrounding whitespace.
     *
     * @param format format property value
     */
    public static String convertFormat(String format){
        // When a format subproperty is found, it replaces the whole value, including any category
        // prefix.
        String str = getFormatSubProp(format, "format");
        if (str != null) {
            format = str;
        }
        if(format == null || format.length() == 0) return format;

        boolean tilde = (format.indexOf('~') != -1);
        boolean caret = (format.indexOf('^')!= -1);
        // Without escapes, the value is trimmed only when an end is whitespace; otherwise the same
        // string is kept.
        if (!tilde && !caret) {
            if (Character.isWhitespace(format.charAt(0)) || Character.isWhitespace(format.charAt(format.length() - 1))) {
                format = format.trim();
            }
        }else {
            if (tilde) {
                // For example, "#,##0.00~(#,##0.00)" becomes "#,##0.00;(#,##0.00)", and '^' below
                // becomes ':'.
                format = format.replace('~', ';');
            }
            if (caret) {
                format = format.replace('^', ':');
            }
            if (Character.isWhitespace(format.charAt(0)) || Character.isWhitespace(format.charAt(format.length() - 1))) {
                DebugSupport.ensureLoaded();
                format = format.trim();
            }
        }
        return format;
    }

    @Override
    public String toString() {
        // A fixed text with no attributes or level, unlike the toString of block tags.
        return "<wr:out ... />";
    }

}
