package net.evsavo.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.Log;
import net.evsavo.env.MyParsePosition;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.datetime.ExcelDateFormatter;
import net.evsavo.util.number.NumberFormatter;
import net.evsavo.util.number.NumberUtils;

/**
 * All methods to turn the tag text field into data or data into the appropriate text string.
 *
 */
public class StringTagFormatter {
    private static Log log = Log.getLogger(StringTagFormatter.class);

    /**
     * Turns the text string read from the DataSource into a raw value (number, DateTime, etc). Note this
     * routine will turn numbers that start with 0 into a string (it is probably a zip code and you want it not an
     * integer).
     *
     * @param nodeText    the text read from the data source
     * @param textType    "GUESS"/"STRING"/"NUMBER"/"CURRENCY"/"PERCENT"/"DATE"/"TIME"/"BOTH"//"TXT"/"PDF"/"HTML"/"TEMPLATE".
     * @param inPattern   Java Number or DateTime format string. Encoded pattern to use to read in a textraw.
     *                    If not supplied uses default (as configured by locale).
     * @param locale      locale for formatting the raw data
     * @param guessType   true to try to guess the type of an untyped value - if we can turn it into a valid
     *                    number, create a number, if not a date create a DateTime, otherwise a string.
     * @return the raw value: the original string, or a EvsavoDateTime, or a number for "NUMBER"/"CURRENCY"/"PERCENT"
     * @throws net.evsavo.env.DataSourceException
     *          on a parse error.
     */
    public static Object dataToRaw(String nodeText, String textType, String inPattern, Locale locale, boolean guessType) throws DataSourceException {
        try {
            // Runs before any type check: null stays null and "" stays "" whatever the textType.
            if (StringUtils.isNullOrEmpty(nodeText))
                return nodeText;

            if (nodeText.length() == 0 && (textType == null || (textType.length() > 0 && !textType.equals("STRING"))))
                return null;

            if (textType == null)
                textType = "";
            // Makes type matching case-insensitive, so "number" is handled as "NUMBER".
            textType = textType.toUpperCase(); // all our types in upper so just handle upper

            // if it just a template, never format value. just return it. We will run the TemplateTag on it and process etc.
            if (textType.equals("BITMAP") || textType.equals("TEMPLATE") || textType.equals("HEX_TEMPLATE") || textType.equals("BASE64_TEMPLATE") || textType.equals("PDF") || textType.equals("TXT") || textType.equals("HTML"))
                return nodeText;

            if (textType.equals("STRING"))
                return nodeText;

            // if it is one of our special error types (like Div/0) return as-is, don't try to format as number
            if (nodeText.charAt(0) == '#')
                for (int ind = 0; ind < SimpleEvaluator.ERROR_VALUES.length; ind++)
                    if (nodeText.equals(SimpleEvaluator.ERROR_VALUES[ind]))
                        return nodeText;

            // if no inPattern then the locale does not matter, so make sure the locale is null if no input pattern.
            Locale localeForPattern = (StringUtils.isNullOrEmpty(inPattern)) ? null : locale;

            if (textType.equals("NUMBER") || textType.equals("CURRENCY") || textType.equals("PERCENT"))
                return NumberFormatter.parse(nodeText, inPattern, localeForPattern);
            if (textType.equals("DATE") || textType.equals("TIME") || textType.equals("BOTH")) {
                // If the pattern parse throws, the styles FULL, LONG, MEDIUM, SHORT are tried in
                // that order and the first success wins. The exception thrown when all fail is
                // caught by the outer catch and wrapped again.
                try {
                    return ExcelDateFormatter.parseDateTime(nodeText, inPattern, localeForPattern);
                } catch (Exception ex) {
                    // fall back to the locale's standard date/time styles (deprecated formats)
                    EvsavoDateTime wdt = parseDateWithStyle(nodeText, textType, DateFormat.FULL, locale);
                    if (wdt != null) return wdt;
                    wdt = parseDateWithStyle(nodeText, textType, DateFormat.LONG, locale);
                    if (wdt != null) return wdt;
                    wdt = parseDateWithStyle(nodeText, textType, DateFormat.MEDIUM, locale);
                    if (wdt != null) return wdt;
                    wdt = parseDateWithStyle(nodeText, textType, DateFormat.SHORT, locale);
                    if (wdt != null) return wdt;
                    throw new DataSourceException("Could not convert the data '" + nodeText + "' to a date using the pattern " + inPattern + ". Locale: " + locale.toString(), 1);
                }
            }

            // if it starts with 0 (not including a simple 0.xxx number) it is probably a zip code we don't want turned into a number
            if (nodeText.startsWith("0") && !nodeText.startsWith("0.") || (nodeText.endsWith("0") && nodeText.contains(".")))
                return nodeText;

            // Without guessing, untyped text is returned unchanged.
            if (!guessType)
                return nodeText;

            // we have no type, so test to see if it is a number or date. If not turn to string.
            Number num = NumberUtils.parseLocalized(nodeText, locale);
            if (num != null)
                return num;

            EvsavoDateTime datetime = EvsavoDateTime.tryParse(nodeText);
            if (datetime != null)
                return datetime;

            return nodeText;
        } catch (Exception ex) {
            // Every failure, including number parse errors, is reported as a DataSourceException
            // carrying the cause.
            throw new DataSourceException("Could not convert the data '" + nodeText + "' to a " + textType + " using the pattern " + inPattern + ". Locale: " + locale.toString(), ex, 1);
        }
    }

    /**
     * Private utility routine for parsing old, deprecated date formats.
     * */
    private static EvsavoDateTime parseDateWithStyle(String nodeText, String textType, int style, Locale locale) throws DataSourceException {
        DateFormat df;
        // DATE parses date only, TIME time only; any other type, such as BOTH, uses date and time
        // with the same style.
        if ("DATE".equals(textType)) df = DateFormat.getDateInstance(style, locale);
        else if ("TIME".equals(textType)) df = DateFormat.getTimeInstance(style, locale);
        else df = DateFormat.getDateTimeInstance(style, style, locale);
        MyParsePosition pos = new MyParsePosition(0);
        Date datetime = df.parse(nodeText, pos);
        // Accepted only when a Date came back and pos reports no error for nodeText. Each accepted
        // value logs a warning.
        if (datetime != null && !pos.isError(nodeText)) {
            EvsavoDateTime wdt = new EvsavoDateTime(datetime);
            if (wdt != null) {
                log.warn("Using deprecated datetime format. Revise your data to use yyyy-mm-dd[Thh:mm:ssZ]");
                return wdt;
            }
        }
        return null;
    }

    /**
     * Turns the source text data value to a formatted string to be used for the output text and bookmark values. Null
     * raw value returns null (empty). Note that from the template, you turn the raw source text to the formatted value.
     *
     * @param rawValue    value we have already dealt the formatting (as found in the template) with to get this.
     * @param textPattern the type, optionally followed by a "-" and then the output pattern:
     *                    "GUESS"/"STRING"/"NUMBER"/"CURRENCY"/"PERCENT"/"DATE"/"TIME"/"BOTH"//"TXT"/"PDF"/"HTML"/"TEMPLATE".
     * @param locale      locale for formatting the raw data
     * @return the formatted string. Could be null (empty).
     * @throws net.evsavo.env.EquationException thrown on error.
     */
    public static String rawToText(Object rawValue, String textPattern, Locale locale) throws EquationException {
        // Splits on the first '-' only: "NUMBER-#,##0.00" gives type "NUMBER" and pattern
        // "#,##0.00"; later dashes stay in the pattern. No dash means an empty pattern.
        int pos = textPattern.indexOf('-');
        if (pos == -1) {
            return rawToText(rawValue, textPattern, "", locale);
        }
        return rawToText(rawValue, textPattern.substring(0, pos), textPattern.substring(pos + 1), locale);
    }

    /**
     * Turns the source raw data value to a formatted string to be used for the output text and bookmark values. Null
     * raw value returns null (empty). Note that from the template, you turn the raw source text to the formatted value.
     *
     * @param rawValue    value we have already dealt the formatting (as found in the template) with to get this.
     * @param tagType     the type:
     *                    "GUESS"/"STRING"/"NUMBER"/"CURRENCY"/"PERCENT"/"DATE"/"TIME"/"BOTH"//"TXT"/"PDF"/"HTML"/"TEMPLATE".
     * @param pattern     the pattern to format the value with
     * @param locale      locale for formatting the raw data
     * @return the formatted string. Could be null (empty).
     * @throws net.evsavo.env.EquationException thrown on error.
     */
    public static String rawToText(Object rawValue, String tagType, String pattern, Locale locale) throws EquationException {
        // Both null and the empty string give null.
        if (rawValue == null || (rawValue instanceof String && ((String) rawValue).length() == 0))
            return null;
        // Types here are compared case-sensitively, unlike dataToRaw; an empty type or a template
        // or document type skips formatting and uses toString().
        if (tagType.length() == 0 || tagType.equals("BITMAP") || tagType.equals("PDF") || tagType.equals("TXT") || tagType.equals("HEX_TEMPLATE") || tagType.equals("BASE64_TEMPLATE") || tagType.equals("TEMPLATE") || tagType.equals("HTML")) {
            return rawValue.toString();
        }

        // All other types, including GUESS and STRING, are formatted with the pattern.
        return ValueFormatter.formatValue(pattern, rawValue, locale).getText();
    }
}
