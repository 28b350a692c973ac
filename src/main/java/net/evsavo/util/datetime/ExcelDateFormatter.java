package net.evsavo.util.datetime;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;
import net.evsavo.util.number.NumberUtils;

/**
 * Format a date using Excel's string format pattern.
 *
 */
public class ExcelDateFormatter {

    /**
     * Shared by all threads and locked on itself; the key is the raw Excel format joined to the locale
     * by '|'.
     */
    private static HashMap<String, DateTimeFormatter> formatCache = new HashMap<>();
    private static Log LOG = Log.getLogger(ExcelDateFormatter.class);

    public static EvsavoDateTime parseDateTime(String strDate, String pattern, Locale locale) throws DataSourceException {

        EvsavoDateTime datetime = tryParseDateTime(strDate, pattern, locale);
        if (datetime != null)
            return datetime;

        throw new DataSourceException("Could not convert the data '" + strDate + "' to a date using the pattern " + pattern + "." + (locale == null ? "" : " Locale: " + locale), 1);
    }

    /**
     * Tries the explicit pattern first, then a numeric string read as epoch milliseconds, then
     * free-form parsing; returns null when all three fail.
     */
    public static EvsavoDateTime tryParseDateTime(String strDate, String pattern, Locale locale) throws DataSourceException {
        try {
            // An empty pattern or Excel's "General" carries no date layout, so only the fallbacks
            // run.
            if (!StringUtils.isNullOrEmpty(pattern) && !"General".equals(pattern)) {
                EvsavoDateTime wdt = EvsavoDateTime.tryParse(strDate, pattern, null);
                if (wdt != null)
                    return wdt;
            }
        } catch (Exception e) {
            // A pattern that throws is only logged, so the numeric and free-form fallbacks still
            // get their turn.
            LOG.warn("Failed to parse date " + strDate + " using pattern " + pattern);
        }


        // try parsing a number
        if (NumberUtils.isNumeric(strDate)) {
            DebugException2.breakIfDebug();

            Number num = NumberUtils.parseLocalized(strDate, locale);
            if (num != null) {
                DebugException2.breakIfDebug();
                // The number is taken as milliseconds since the epoch, not as an Excel serial day,
                // and any fraction is dropped by longValue().
                return new EvsavoDateTime(new Date(num.longValue()));
            }

        }

        EvsavoDateTime datetime = EvsavoDateTime.tryParse(strDate);
        if (datetime != null)
            return datetime;

        return null;
    }


    /**
     * Converts a double to a date string, using Excel's number format.
     *
     * @param format the Excel format pattern
     * @param num    the number storing the date
     * @param locale the locale used for formatting
     * @return string containing the rendered value
     */
    public static String formatNumber(String format, Number num, Locale locale) {
        // Serial numbers above 3650000 days yield Excel's "#NUM!" instead of a date.
        if (num.longValue() > 3650000)
            return "#NUM!";

        // Reads the value as an Excel serial date, fraction included, so 1.5 is noon on day 1.
        EvsavoDateTime date = EvsavoDateTime.fromExcelDatetime(num.doubleValue(), true);
        return formatDate(format, date, locale);
    }

    /**
     * Converts a date value to a string, using Excel's date format pattern.
     *
     * @param format the Excel format pattern
     * @param date   the date value
     * @param locale the locale used for formatting
     * @return string containing the rendered value
     */
    public static String formatDate(String format, EvsavoDateTime date, Locale locale) {

        DateTimeFormatter dtf;
        // The cache key uses the format before brackets are stripped, so "[h]:mm" and "h:mm" are
        // cached separately.
        String key = format+'|'+locale.toString();
        synchronized (formatCache) {
            if (formatCache.containsKey(key)) {
                dtf = formatCache.get(key);
            } else {
                // On a cache hit this step is skipped and format keeps its brackets; the am/pm check
                // below reads format either way.
                format = stripBrackets(format);
                String strFormat = toJavaPattern(format);
                dtf = DateTimeFormatter.ofPattern(strFormat, locale);
                formatCache.put(key, dtf);
            }
        }

        String strDate = dtf.format(date.getZonedDateTime());

        // remove escape character, and replace _char with space
        strDate = strDate.replace("\\", "");
        // Excel's "_x" reserves the width of character x; each underscore and the character after
        // it become one space.
        strDate = strDate.replaceAll("_.{1}", " ");
        // Java prints AM/PM in upper case; a lower-case Excel "am/pm" gets its first AM or PM
        // lowered to match.
        if (format.contains("am/pm")) {
            int index = strDate.indexOf("AM");
            if (index != -1)
                strDate = strDate.substring(0, index) + "am" + strDate.substring(index + 2);
            else {
                index = strDate.indexOf("PM");
                if (index != -1)
                    strDate = strDate.substring(0, index) + "pm" + strDate.substring(index + 2);
            }
        }

        return strDate;
    }

    /**
     * Converts an Excel format pattern to be Java compatible
     * @param format The Excel format pattern to be converted
     * @return the converted Java format pattern
     */
    public static String toJavaPattern(String format) {
        DebugException2.breakIf(format.contains("nn"));     // nn (minutes) format is not handled
        DebugException2.breakIf(format.contains("tt"));     // tt format is not handled
        // The longer run is replaced first, so "dddd" is not turned into "EEEd".
        format = format.replaceAll("dddd", "EEEE").replaceAll("ddd", "EEE");

        // am/pm is really locale dependent, but Java generally doeesn't know what it is so we have to hack it
        boolean hasAmPm = format.contains("AM/PM") || format.contains("am/pm") || format.contains("A/P") || format.contains("a/p");
        if (hasAmPm) {
            // All four Excel am/pm spellings become Java's single marker letter 'a'.
            format = format.replaceAll("AM/PM", "^&%").replaceAll("am/pm", "^&%").replaceAll("A/P", "^&%").replaceAll("a/p", "^&%");
            format = format.replace("^&%", "a");
        }

        int numHour = 0;
        int numMinOrMonth = 0;
        int numSec = 0;
        // Start of the current run of 'm'; -1 while no run is open.
        int offsetM = -1;

        // decide for each run of 'm' whether it means minutes or month
        StringBuffer buf = new StringBuffer(format);
        for (int ind = 0; ind < buf.length(); ind++) {
            char ch = buf.charAt(ind);
            switch (ch) {
                case 'h':
                case 'H':
                    numHour++;
                    break;

                case 'm':
                    numMinOrMonth++;
                    if (offsetM == -1)
                        offsetM = ind;
                    break;

                case 's':
                    numSec++;
                    break;

                default:
                    // Characters outside h, m and s only matter once a run of 'm' is open.
                    if (numMinOrMonth == 0)
                        break;
                    // An 'm' run that comes after hours or seconds in the same stretch is left as
                    // minutes ('m' in Java).
                    if ((numHour > 0) || (numSec > 0)) {
                        // it was followed hours or seconds, so is minutes.
                        numHour = numSec = numMinOrMonth = 0;
                        offsetM = -1;
                        break;
                    }
                    // An 'm' run followed by another letter, such as "mm/dd", becomes month:
                    // "mmdd" gives "MMdd".
                    if (Character.isLetter(ch)) {
                        // it was followed by another letter, so is month.
                        for (int flip = offsetM; flip < offsetM + numMinOrMonth; flip++)
                            buf.setCharAt(flip, 'M');
                        numSec = numMinOrMonth = numHour = 0;
                        offsetM = -1;
                        break;
                    }
                    // Separators such as '/' or ':' keep the current counts, so "h:mm" still sees
                    // the hour.
                    break;      // ignore...
            }
        }
        // A run still open at the end becomes month unless an hour was seen or seconds follow it,
        // so a trailing "mm" with no "h" before or "s" after is month.
        if (numMinOrMonth > 0) {
            if (numHour == 0 && buf.indexOf("s", offsetM) == -1) {
                for (int flip = offsetM; flip < offsetM + numMinOrMonth; flip++)
                    buf.setCharAt(flip, 'M');
            }
        }

        String strFormat = buf.toString();
        // With no am/pm marker, 'h' becomes 'H', Java's 24-hour field with values 0 to 23.
        if (strFormat.indexOf('a') == -1)
            strFormat = strFormat.replace('h', 'H');

        return strFormat;
    }

    /**
     * Strip Excel brackets as Java DateTimeFormatter does not support the bracket characters.
     * Required in order to correctly format elapsed time in hours, in minutes, in seconds
     *
     * @param format the Excel format pattern
     * @return format without brackets
     */
    private static String stripBrackets(String format) {
        // Removes the first "[...]" and recurses until none remain, e.g. "[h]:mm" gives "h:mm" and
        // "[Red]0" gives "0".
        int start = format.indexOf('[');
        int end = format.indexOf(']');
        if (start != -1 && end != -1) {
            if (start == 0) {
                return stripBrackets(format.substring(end + 1));
            }
            // A bracket at the very end leaves only the text before it.
            if (end >= format.length() - 1) {
                return stripBrackets(format.substring(0, start));
            }
            return stripBrackets(format.substring(0, start) + format.substring(end + 1));
        }
        return format;
    }

}
