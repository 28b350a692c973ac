package net.evsavo.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;

public class ReportFormats {
    private static String currencyPattern = null;
    private static String numberPattern = null;
    private static String percentPattern = null;

    //Get the default formats from the report properties (if they exist).
    static {
        ReportProperties properties = new ReportProperties();

        //override the currency default format
        String str = properties.get("format.currency").getValue();
        if (str != null && str.length() > 0) {
            currencyPattern = str;
        }

        //override the number default format
        str = properties.get("format.number").getValue();
        if (str != null && str.length() > 0) {
            numberPattern = str;
        }

        //override the per cent default format
        str = properties.get("format.percent").getValue();
        if (str != null && str.length() > 0) {
            percentPattern = str;
        }
    }

    private ReportFormats() {
    }

    /**
     * A null locale falls back to the report default.
     */
    public static FormatSpec createFormat(String type, String pattern, Locale locale) {
        if (locale == null)
            locale = EvsavoReports.getDefaultLocale();

        //For no type, return no type and the converted pattern (if any).
        if (type == null) {
            if (pattern == null)
                return new FormatSpec(null, null);
            else
                return new FormatSpec(null, toJavaDatePattern(pattern));
        }

        //not a number or date type: return it as-is.
        if (!type.equals("NUMBER") && !type.equals("CURRENCY") && !type.equals("PERCENT") && !type.equals("DATE") &&
                !type.equals("TIME") && !type.equals("DATETIME") && !type.equals("BOTH")) {
            return new FormatSpec(type, pattern);
        }

        // An empty pattern or one of SHORT, MEDIUM, LONG, FULL means the built-in style is used
        // instead of the text itself.
        boolean useDefault = (pattern == null || pattern.length() == 0 || pattern.equals("SHORT") || pattern.equals("MEDIUM") ||
                pattern.equals("LONG") || pattern.equals("FULL"));

        //an explicit pattern is used as given
        if (!useDefault) {
            // Every non-numeric type, TIME and DATETIME included, comes back as DATE.
            if (!type.equals("NUMBER") && !type.equals("CURRENCY") && !type.equals("PERCENT"))
                return new FormatSpec("DATE", toJavaDatePattern(pattern));
            // Numeric patterns also go through the date conversion, so a bare M becomes m.
            return new FormatSpec("NUMBER", toJavaDatePattern(pattern));
        }

        //numeric formatters use the locale's format, or the configured pattern if there is one
        if (type.equals("NUMBER")) {
            DecimalFormat numFmt = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            if (numberPattern != null)
                numFmt.applyPattern(numberPattern);
            return new FormatSpec("NUMBER", toJavaDatePattern(numFmt.toPattern()));
        } else if (type.equals("CURRENCY")) {
            DecimalFormat numFmt = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
            if (currencyPattern != null)
                numFmt.applyPattern(currencyPattern);
            return new FormatSpec("NUMBER", toJavaDatePattern(numFmt.toPattern()));
        } else if (type.equals("PERCENT")) {
            DecimalFormat numFmt = (DecimalFormat) NumberFormat.getPercentInstance(locale);
            if (percentPattern != null)
                numFmt.applyPattern(percentPattern);
            return new FormatSpec("NUMBER", toJavaDatePattern(numFmt.toPattern()));
        }

        //dateformatters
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

        // The cast assumes the JDK returns a SimpleDateFormat.
        SimpleDateFormat dateFmt = (SimpleDateFormat) getDateFormat(typ, type, locale);

        return new FormatSpec("DATE", toJavaDatePattern(dateFmt.toPattern()));
    }


    private static DateFormat getDateFormat(int typ, String textType, Locale locale) {
        DateFormat dateFmt;
        if (textType.equals("DATE"))
            dateFmt = (typ == -1 ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale) : DateFormat.getDateInstance(typ, locale));
        else if (textType.equals("TIME"))
            dateFmt = (typ == -1 ? DateFormat.getTimeInstance(DateFormat.MEDIUM, locale) : DateFormat.getTimeInstance(typ, locale));
        else
            dateFmt = (typ == -1 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale) : DateFormat.getDateTimeInstance(typ, typ, locale));
        return dateFmt;
    }


    /**
     * Converts a pattern: EEEE turns into dddd and EEE into ddd, and each run of M that is not
     * part of a longer word turns into m.
     * <p>
     * Treat this function with respect. It may bite.
     *
     * @param format the pattern to convert
     * @return the converted pattern
     */
    private static String toJavaDatePattern(String format) {
        // Example: "EEEE, MMM d" becomes "dddd, MMM d" here and "dddd, mmm d" after the loop.
        format = format.replaceAll("EEEE", "dddd").replaceAll("EEE", "ddd");
        if (format.indexOf('M') == -1)
            return format;

        StringBuffer buf = new StringBuffer(format);
        // Example: "MM/dd" becomes "mm/dd", but the M in "Month" is kept because a letter follows
        // it.
        for (int ind = 0; ind < buf.length(); ind++) {
            if (buf.charAt(ind) == 'M') {
                //if the M is preceded or followed by a letter (other than an m before it or an M after it),
                // it is part of a word - leave it as-is. Otherwise turn the run of M's into m's.
                boolean beforeOk = (ind == 0 || buf.charAt(ind - 1) == 'm' || !Character.isLetter(buf.charAt(ind - 1)));
                boolean afterOk = (ind == buf.length() - 1 || buf.charAt(ind + 1) == 'M' || !Character.isLetter(buf.charAt(ind + 1)));
                if (beforeOk && afterOk) {
                    // The inner loop moves ind past the run; the outer ind++ then skips the
                    // character after it.
                    while (ind < buf.length() && buf.charAt(ind) == 'M')
                        buf.setCharAt(ind++, 'm');
                }
            }
        }

        return buf.toString();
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
}
