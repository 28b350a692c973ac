package net.evsavo.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Handle converting the XML type syntax (NUMBER, PERCENT,...) to a Java DateFormat or NumberFormat pattern. Also
 * allow the override of default formats for numbers.
 *
 */
public class FormatPatterns {
    private static String currencyPattern = null;
    private static String numberPattern = null;
    private static String percentPattern = null;

    private FormatPatterns() {
    }

    /**
     * read any overridden default formats (for numbers)
     */
    static {
        ReportProperties properties = new ReportProperties();
        String str = properties.get("format.currency").getValue();
        if (str != null && str.length() > 0)
            currencyPattern = str;
        str = properties.get("format.number").getValue();
        if (str != null && str.length() > 0)
            numberPattern = str;
        str = properties.get("format.percent").getValue();
        if (str != null && str.length() > 0)
            percentPattern = str;
    }

    public static class FormatSpec {
        private String type;
        private String pattern;

        private FormatSpec(String type, String pattern) {
            this.type = type;
            this.pattern = pattern;
        }
        public String getType() {
            return type;
        }
        public String getPattern() {
            return pattern;
        }
    }

    /**
     * Return the pattern to use.
     *
     * @param type    Format type (from user in template).
     * @param pattern Format pattern (from user in template).
     * @param locale  Locale to format for.
     * @return the format type ("NUMBER", "DATE", or the passed type if it is not a number or date type) and the
     * pattern to use.
     */
    public static FormatSpec createFormat(final String type, final String pattern, Locale locale) {
        if (locale == null)
            locale = EvsavoReports.getDefaultLocale();

        if (type == null) {
            if (pattern == null)
                return new FormatSpec(null, null);
            return new FormatSpec(null, convertPattern(pattern));
        }

        // Unrecognised types pass through with the pattern unchanged and unconverted.
        if (!type.equals("NUMBER") && !type.equals("CURRENCY") && !type.equals("PERCENT") && !type.equals("DATE") &&
                !type.equals("TIME") && !type.equals("DATETIME") && !type.equals("BOTH"))
            return new FormatSpec(type, pattern);

        // An explicit pattern wins. Only number types map to NUMBER; DATE, TIME, DATETIME and BOTH
        // all map to DATE.
        if (pattern != null && pattern.length() > 0 && !pattern.equals("SHORT") && !pattern.equals("MEDIUM") &&
                !pattern.equals("LONG") && !pattern.equals("FULL")) {
            if (type.equals("NUMBER") || type.equals("CURRENCY") || type.equals("PERCENT"))
                return new FormatSpec("NUMBER", convertPattern(pattern));
            return new FormatSpec("DATE", convertPattern(pattern));
        }

        DecimalFormat numFmt;
        if (type.equals("NUMBER")) {
            // The cast assumes the locale's NumberFormat is a DecimalFormat, or a
            // ClassCastException follows.
            numFmt = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            if (numberPattern != null)
                numFmt.applyPattern(numberPattern);
            return new FormatSpec("NUMBER", convertPattern(numFmt.toPattern()));
        } else if (type.equals("CURRENCY")) {
            numFmt = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
            if (currencyPattern != null)
                numFmt.applyPattern(currencyPattern);
            return new FormatSpec("NUMBER", convertPattern(numFmt.toPattern()));
        } else if (type.equals("PERCENT")) {
            numFmt = (DecimalFormat) NumberFormat.getPercentInstance(locale);
            if (percentPattern != null)
                numFmt.applyPattern(percentPattern);
            return new FormatSpec("NUMBER", convertPattern(numFmt.toPattern()));
        }

        // -1 means no style was named, and getDateFormat then uses MEDIUM.
        int typ = -1;
          if (pattern != null) {
            if (pattern.equals("SHORT"))
                typ = DateFormat.SHORT;
            else if (pattern.equals("MEDIUM"))
                typ = DateFormat.MEDIUM;
            else if (pattern.equals("LONG"))
                typ = DateFormat.LONG;
            else if (pattern.equals("FULL"))
                typ = DateFormat.FULL;
        }

        SimpleDateFormat dateFmt = (SimpleDateFormat) getDateFormat(typ, type, locale);
        return new FormatSpec("DATE", convertPattern(dateFmt.toPattern()));
    }

    /**
     * Get the appropriate DateFormat class to use for this date.
     *
     * @param typ      date style - from DateFormat (-1, SHORT, MEDIUM, LONG, FULL).
     * @param textType "DATE", "TIME" or "DATETIME".
     * @return the requested Format.
     */
    static private DateFormat getDateFormat(int typ, String textType, Locale locale) {
        DateFormat dateFmt;

        // Uses the given locale. Any type other than DATE or TIME,
        // including BOTH, gets date and time.
        if (textType.equals("DATE"))
            dateFmt = typ == -1 ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale) : DateFormat.getDateInstance(typ, locale);
        else if (textType.equals("TIME"))
            dateFmt = typ == -1 ? DateFormat.getTimeInstance(DateFormat.MEDIUM, locale) : DateFormat.getTimeInstance(typ, locale);
        else
            dateFmt = typ == -1 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale) : DateFormat.getDateTimeInstance(typ, typ, locale);

        return dateFmt;
    }

    /**
     * Convert a Java pattern to a .Net pattern.
     *
     * @param format Java pattern.
     * @return equivalent .Net pattern.
     */
    static private String convertPattern(String format) {
        // EEEE is replaced before EEE, so a four-letter run does not become ddd plus a stray E.
        format = format.replaceAll("EEEE", "dddd").replaceAll("EEE", "ddd");

        // minutes are 'mm' - months are 'MM' - help if get them right.
        if (format.indexOf('M') == -1)
            return format;
        StringBuffer buf = new StringBuffer(format);
        for (int ind = 0; ind < buf.length(); ind++)
            if (buf.charAt(ind) == 'M') {
                // Turns an M run into minutes when it sits by itself or next to 'm'. For example
                // "h:M" becomes "h:m" and "mM" becomes "mm", while "MMM d" stays unchanged because
                // a space follows it.
                boolean beforeOk = ind == 0 || buf.charAt(ind - 1) == 'm' || !Character.isLetter(buf.charAt(ind - 1));
                boolean afterOk = ind == buf.length() - 1 || buf.charAt(ind + 1) == 'M' || !Character.isLetter(buf.charAt(ind + 1));
                if (beforeOk && afterOk)
                    for (; ind < buf.length() && buf.charAt(ind) == 'M'; ind++)
                        buf.setCharAt(ind, 'm');
            }

        return buf.toString();
    }

}
