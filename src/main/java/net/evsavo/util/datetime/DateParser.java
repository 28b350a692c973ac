/*
 * Converts EvsavoDateTime arrays to Dates, parses month/day/year strings with a time into
 * EvsavoDateTime, and prints instants as UTC text. parse screens the input with a regular
 * expression, then tries a 12-hour pattern and a 24-hour pattern in turn, each under its own lock.
 */
package net.evsavo.util.datetime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Pattern;

public class DateParser {

    public static Date[] toDates(EvsavoDateTime[] arrWdt){
        Date[] arrDates = new Date[arrWdt.length];
        // Each element must be non-null; the result keeps the input's order and length.
        for (int index=0; index < arrWdt.length; index++){
            arrDates[index] = arrWdt[index].getDateIgnoreOffset();
        }
        return arrDates;
    }


    private static final String PATTERN_WITH_AM_PM = "M/d/yyyy hh:mm:ss a";
    private static final String PATTERN_NO_AM_PM = "M/d/yyyy HH:mm:ss";
    /**
     * Two shared SimpleDateFormat instances are not thread-safe; each is used only while
     * holding its own lock.
     */
    private static final DateFormat[] FORMATS = {
            new SimpleDateFormat(PATTERN_WITH_AM_PM),
            new SimpleDateFormat(PATTERN_NO_AM_PM)
    };
    /**
     * Accepts digits/digits/a two- to four-digit year, a space, then hour and minute; anything may
     * follow the second colon.
     */
    private static final Pattern DATE_PATTERN_REGEX = Pattern.compile("^\\d\\d?/\\d\\d?/\\d\\d\\d?\\d? \\d\\d?:\\d\\d?:.*");

    public static EvsavoDateTime parse(String date) {
        if (!DATE_PATTERN_REGEX.matcher(date).matches()) {
            return null;
        }
        // Order matters: a string with no AM or PM, such as 3/7/2021 14:05:00, fails the 12-hour
        // pattern and falls through to the 24-hour one.
        for (int i = 0; i < FORMATS.length; ++i) {
            DateFormat format = FORMATS[i];
            try {
                synchronized (format) {
                    return new EvsavoDateTime(format.parse(date));
                }
            } catch (ParseException e) {
                // ignore
            }
        }
        return null;
    }

    private static DateTimeFormatter ISO_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    public static String formatInstant(
            Instant instant) {
        // A null instant prints the current time, and Instant.EPOCH prints 1970-01-01 00:00:00.
        return ISO_FORMATTER.format(instant == null ? new Date().toInstant() : instant);
    }




}
