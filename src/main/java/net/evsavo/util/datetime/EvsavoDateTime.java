package net.evsavo.util.datetime;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalAmount;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;

/**
 * A wrapper for java.time classes
 */
public final class EvsavoDateTime implements Comparable {

    private static Log logger = Log.getLogger(EvsavoDateTime.class);

    /*
    Works with
      ISO datetime formats
      ISO date formats
      shortened datetime strings, such as yyyy-M-d
     */

    //Should only have one of these set
    private final OffsetDateTime offsetDateTime;
    private final ZonedDateTime zonedDateTime;
    private final LocalDateTime localDateTime;

    /**
     * Caches series of date time formatters based on date format
     */
    private static Map<String, DateTimeFormatter> formatterCache = new ConcurrentHashMap<>();

    private Boolean legacyFormatMode;

    /**
     * Regex for matching ISO date format as the start of the string
     */
    private static Pattern isoDatePattern = Pattern.compile("^(\\d{2,4})-(\\d{1,2})-(\\d{1,2})");

    // Used for other isoDateTimeFormatter patterns (see parse(String)).
    private static DateTimeFormatter isoDateTimeFormatter = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd['T'[HH:mm:ss][.SSSSS]][z][x]");

    // Used for parsing shortened dates
    private static DateTimeFormatter[] shortDateFormatters =
            {
                    DateTimeFormatter.ofPattern("yyyy-M-dd"),
                    DateTimeFormatter.ofPattern("yyyy-MM-d"),
                    DateTimeFormatter.ofPattern("yyyy-M-d"),
                    DateTimeFormatter.ofPattern("yy-MM-dd"),
                    DateTimeFormatter.ofPattern("yy-M-dd"),
                    DateTimeFormatter.ofPattern("yy-MM-d"),
                    DateTimeFormatter.ofPattern("yy-M-d")
            };

    /**
     * Base year used when converting 2-digit years to 4-digit years
     */
    private static final int twoDigitYearBase = 1930;

    public EvsavoDateTime(LocalDate localDate) {
        localDateTime = localDate.atStartOfDay();
        offsetDateTime = null;
        zonedDateTime = null;
        // Every constructor must set exactly one of the three fields and call initFormatMode. The
        // getters and toString rely on both.
        initFormatMode();
    }

    public EvsavoDateTime(LocalDateTime localDatetime) {
        localDateTime = localDatetime;
        offsetDateTime = null;
        zonedDateTime = null;
        initFormatMode();
    }

    public EvsavoDateTime(OffsetDateTime offsetDatetime) {
        localDateTime = null;
        offsetDateTime = offsetDatetime;
        zonedDateTime = null;
        initFormatMode();
    }

    public EvsavoDateTime(Instant instant) {
        localDateTime = null;
        offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
        zonedDateTime = null;
        initFormatMode();
    }

    public EvsavoDateTime(Timestamp timestamp) {
        localDateTime = null;
        zonedDateTime = null;
        // Local wall-clock fields are relabeled as UTC, not converted, so the instant differs from
        // the Timestamp's own unless the system zone is UTC.
        LocalDateTime localDT = timestamp.toLocalDateTime();
        offsetDateTime = localDT.atOffset(ZoneOffset.UTC);
        initFormatMode();
    }

    public EvsavoDateTime(Date date) {
        localDateTime = null;
        LocalDate ld = date.toLocalDate();
        offsetDateTime = ld.atStartOfDay().atOffset(ZoneOffset.UTC);
        zonedDateTime = null;
        initFormatMode();
    }

    public EvsavoDateTime(java.util.Date date) {
        localDateTime = null;
        zonedDateTime = null;
        if (date instanceof java.sql.Timestamp) {
            java.sql.Timestamp sqlTimestamp = (java.sql.Timestamp) date;
            LocalDateTime localDT = sqlTimestamp.toLocalDateTime();
            // The Timestamp's local fields are relabeled as UTC rather than converted, matching
            // the Timestamp constructor above.
            offsetDateTime = localDT.atOffset(ZoneOffset.UTC);
        } else if (date instanceof java.sql.Date) {
            java.sql.Date sqlDate = (java.sql.Date) date;
            LocalDate ld = sqlDate.toLocalDate();
            offsetDateTime = ld.atStartOfDay().atOffset(ZoneOffset.UTC);
        } else {
            // A plain java.util.Date keeps its wall-clock fields in the system zone, then relabels
            // them as UTC. The instant shifts by the system offset.
            LocalDateTime localDateTime = java.time.Instant.ofEpochMilli(date.getTime())
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
            offsetDateTime = localDateTime.atOffset(ZoneOffset.UTC); //use UTC offset instead of zone
        }
        initFormatMode();
    }

    public EvsavoDateTime(ZonedDateTime zdt) {
        localDateTime = null;
        offsetDateTime = null;
        zonedDateTime = zdt;
        initFormatMode();
    }

    public EvsavoDateTime(Calendar calendar) {
        localDateTime = null;
        ZonedDateTime tryZdt = null;
        OffsetDateTime tryOdt = null;
        try {
            // Only a GregorianCalendar keeps its zone. Any other Calendar fails the cast and falls
            // back to its instant at UTC, so exactly one of the two fields ends up set.
            tryZdt = (((GregorianCalendar) calendar).toZonedDateTime());
        } catch (Exception ex) {
            tryOdt = OffsetDateTime.ofInstant(calendar.getTime().toInstant(), ZoneOffset.UTC); //use UTC offset instead of zone
        }
        offsetDateTime = tryOdt;
        zonedDateTime = tryZdt;
        initFormatMode();

    }

    public EvsavoDateTime(int year, int month, int day) {
        localDateTime = null;
        zonedDateTime = null;
        offsetDateTime = OffsetDateTime.of(year, month, day, 0, 0, 0, 0, ZoneOffset.UTC);
        initFormatMode();
    }

    public EvsavoDateTime(int year, int month, int day, int hour, int minute, int second) {
        localDateTime = null;
        zonedDateTime = null;
        offsetDateTime = OffsetDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.UTC);
        initFormatMode();
    }

    /**
     * Creates a EvsavoDateTime given a double value, representing the number of days elapsed
     * after the epoch, 1900-01-01 00:00:00
     *
     * @param excelDateTime A double value representing the date and time
     * @param countsFeb29   Not used
     * @return EvsavoDateTime for the given Excel date and time
     */
    public static EvsavoDateTime fromExcelDatetime(double excelDateTime, boolean countsFeb29) {
        LocalDateTime ldt = LocalDateTime.of(1900, 1, 1, 0, 0);
        long days = (long) excelDateTime;
        //subtract EITHER 1 day OR 2 days (if before March 1, 1900) because of Excel's leap year bug
        ldt = ldt.plusDays(days - (days < 60 ? 1: 2));
        // The fractional part is the time of day, rounded to the nearest whole second. Example: 0.5
        // gives 43200 seconds, which is 12:00:00. Sub-second precision is dropped. Negative serials
        // are not rejected.
        long seconds = Math.round((excelDateTime - days) * 24 * 60 * 60);
        ldt = ldt.plusSeconds(seconds);
        return new EvsavoDateTime(ldt);
    }

    //Used in getExcelDatetime() below
    private static LocalDate excelEpochDate = LocalDate.of(1900,1,1);
    /**
     * Dates from 1900-03-01 on get one extra day in getExcelDatetime to match Excel's extra leap
     * day.
     */
    private static LocalDate excelLeapBugCutoff = LocalDate.of(1900,3,1);

    /**
     * Get a double value representing the number of days that have elapsed since the epoch, 1900-01-01 00:00:00
     *
     * @param countsFeb29 If true, dates on and after 3/1/1900 are counted one day later, because Excel
     *                    incorrectly counts 2/29/1900 as a day.
     * @return a double value greater than or equal to 1 with a fractional part representing the time of the EvsavoDateTime
     */
    public double getExcelDatetime(boolean countsFeb29) {
        LocalDateTime ldt = getLocalDateTime();
        LocalDate ld = ldt.toLocalDate();
        long days = ChronoUnit.DAYS.between(excelEpochDate, ld);
        // Adding 1 makes 1900-01-01 come out as 1. Dates before the epoch give values below 1.
        double diff = days + 1; //Day 1 in Excel is Jan 1, 1900
        // This mirrors fromExcelDatetime, so that values round-trip through serial 61 and later
        // when the flag is true.
        if (countsFeb29 && !ld.isBefore(excelLeapBugCutoff)) { //dates on/after 3/1/1900 need to account for the missing leap day
            diff += 1;
        }
        Duration seconds = Duration.between(LocalTime.MIDNIGHT, ldt.toLocalTime());
        // Only whole seconds are counted, since Duration.getSeconds drops nanoseconds.
        diff += (seconds.getSeconds() / 86400.0);
        return diff;
    }

    /**
     * Converts an Object to a EvsavoDateTime
     *
     * @param datetime EvsavoDateTime or any Java date/datetime, or a String in ISO date or datetime format. Exception thrown otherwise.
     * @return EvsavoDateTime
     */
    public static EvsavoDateTime parse(Object datetime) {
        Object rtn = tryParse(datetime);
        if (rtn instanceof EvsavoDateTime) {
            return (EvsavoDateTime) rtn;
        }
        throw new IllegalArgumentException("Cannot convert object of type " + datetime.getClass().getName() + " to a EvsavoDateTime");
    }

    /**
     * Try to parse the String into a EvsavoDateTime by checking ISO constants and date patterns
     *
     * @param datetime ISO-formatted date or datetime to convert
     * @return EvsavoDateTime based on input String
     */
    public static EvsavoDateTime parse(String datetime) throws ParseException {
        EvsavoDateTime rtn = tryParse(datetime); //for the ISO date/time constants
        if (rtn != null) {
            return rtn;
        }
        throw new ParseException("Cannot convert " + datetime + " to a EvsavoDateTime", 0);
    }

    /**
     * Parse a String to create a datetime object based on a custom date time pattern
     *
     * @param datetime   date/time String to parse such as 2014-01-01
     * @param formatCode date/time code to use to parse, such as yyyy-MM-dd
     * @return a EvsavoDateTime
     */
    public static EvsavoDateTime parse(String datetime, String formatCode) throws ParseException {
        EvsavoDateTime rtn = tryParse(datetime, formatCode);
        if (rtn != null) {
            return rtn;
        }
        throw new ParseException("Cannot convert " + datetime + " to a EvsavoDateTime", 0);
    }

    /**
     * Try to parse the String into a EvsavoDateTime by checking ISO constants and date patterns
     *
     * @param datetime ISO-formatted date or datetime to convert
     * @return EvsavoDateTime based on input String, or null if it cannot be parsed
     */
    public static EvsavoDateTime tryParse(String datetime) {
        if (StringUtils.isNullOrEmpty(datetime) || !isoDatePattern.matcher(datetime).find()) {
            return null;
        }
        int indexT = datetime.indexOf('T');
        if (indexT != -1) {
            char lastChar = datetime.charAt(datetime.length() - 1);
            // A trailing ']' or a trailing letter other than 'Z' suggests a region zone id. 'Z' is
            // excluded because it marks a UTC offset, not a region.
            boolean maybeZoned = datetime.endsWith("]") || (Character.isLetter(lastChar) && lastChar != 'Z');
            // Any '+' or '-' after the 'T' is taken as an offset sign, so hyphens in the date part
            // never trigger this. A zoned string is never treated as an offset one.
            boolean maybeOffset = !maybeZoned && (datetime.endsWith("Z") ||
                    (datetime.indexOf('+', indexT) != -1) ||
                    (datetime.indexOf('-', indexT) != -1));
            // Only parse to an OffsetDateTime or ZonedDateTime if the string looks like it
            // includes an offset or zone. Any failure here is ignored to allow for later tries.
            try {
                if (maybeOffset) //2013-03-19T13:56:39.000Z
                    return new EvsavoDateTime(OffsetDateTime.parse(datetime));
            } catch (Exception e) {
            }
            try {
                if (maybeZoned) //2013-03-19T13:56:39.000[America/New_York]
                    return new EvsavoDateTime(ZonedDateTime.parse(datetime));
            } catch (Exception e) {
            }
            try {
                if (!maybeOffset && !maybeZoned) { //2013-03-11T01:57:00
                    // No offset: parse to a LocalDateTime and use the UTC offset
                    return new EvsavoDateTime(LocalDateTime.parse(datetime).atOffset(ZoneOffset.UTC)); //use UTC offset instead of zone
                }
            } catch (Exception e) {
            }
            // Reached when the guessed branch failed. Instant.parse only accepts the UTC 'Z' form,
            // so this catches strings the heuristics misjudged.
            try {
                Instant instant = Instant.parse(datetime);
                return new EvsavoDateTime(instant);
            } catch (Exception e) {
            }
        } else { //For dates
            try {
                LocalDate ld = null;
                try { //2013-03-01
                    ld = LocalDate.parse(datetime);
                } catch (Exception ex) {
                    //If we get here, the date is either 'short' (2013-3-01) or otherwise improperly formatted
                    //Start at beginning of formatter array and try pattern
                    //If unable to parse date, will go try to parse date time format before failing
                    for (int index = 0; index < shortDateFormatters.length; index++) {
                        try {
                            ld = LocalDate.parse(datetime, shortDateFormatters[index]);
                            break;
                        } catch (Exception e) {
                            //swallow
                        }
                    }
                }
                if (ld != null) {
                    return new EvsavoDateTime(ld.atStartOfDay().atOffset(ZoneOffset.UTC)); //use UTC offset instead of zone
                }
            } catch (Exception e) {
            }
        }

        // Last try with a more lenient ISO pattern
        try {
            // This runs for every input that fell through above, including dates that no short
            // formatter accepted. The optional sections also let a bare date or a zone name parse
            // here.
            return new EvsavoDateTime(OffsetDateTime.parse(datetime, isoDateTimeFormatter));
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Try to parse the String into a EvsavoDateTime using the given pattern
     *
     * @param datetime date or datetime to convert
     * @param pattern  date/time pattern to parse with
     * @param locale   locale for the formatter, or null
     * @return EvsavoDateTime based on input String and pattern, or null if it cannot be parsed
     */
    public static EvsavoDateTime tryParse(String datetime, String pattern, Locale locale) {
        // The cache key joins the pattern and the locale with '^', so the same pattern under
        // different locales gets separate formatters. The map is a static ConcurrentHashMap shared by
        // every caller.
        String key = pattern + ((locale != null) ? "^" + locale.toString() : "");
        DateTimeFormatter dtf;
        if (formatterCache.containsKey(key)) {
            dtf = formatterCache.get(key);
        } else { //Build into DateTimeFormatter
            DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
            String[] patternParts = pattern.split("yy"); //If pattern contains "yy", will split into component parts
            // This handles patterns with a two-letter year such as "yy-MM-dd" but no "yyyy". A
            // four-digit year is tried first, then a two-digit year. The two-digit year is reduced
            // against 1930, so "29" reads as 2029 and "30" as 1930. More than one "yy" yields
            // three or more parts and takes the else branches.
            if (pattern.contains("yy") && !pattern.contains("yyyy") && patternParts.length < 3) { //If yyyy is in pattern, year will automatically be parsed
                //First part of date pattern
                builder.appendPattern(patternParts[0])
                        .optionalStart()
                        .appendPattern("yyyy") //Will parse 4 digit years
                        .optionalEnd()
                        .optionalStart()
                        .appendValueReduced(ChronoField.YEAR, 2, 2, twoDigitYearBase) //Will parse 2 digit years
                        .optionalEnd();
                //Last part of date pattern
                if (patternParts.length == 2) {
                    builder.appendPattern(patternParts[1]);
                }
            } else if (pattern.contains("s.s")) { //Check for pattern containing fraction of seconds, rewrites pattern to account for uppercase/lowercase differences
                // Everything after the last 's' of "s.s" is uppercased, so "ss.sss" becomes
                // "ss.SSS" and the fraction is read as fraction-of-second instead of second
                // digits. Letters later in the pattern are uppercased too.
                int index = pattern.lastIndexOf("s.s");
                String firstPart = pattern.substring(0, index + 1);
                String fractionSeconds = pattern.substring(index + 1).toUpperCase();
                String fullPattern = firstPart + fractionSeconds;
                builder.appendPattern(fullPattern); //Convert uppercase portion of pattern only (from that last 's') to handle all nanoseconds
            } else {
                builder.appendPattern(pattern);
            }
            dtf = (locale == null) ? builder.toFormatter() : builder.toFormatter(locale);
            formatterCache.put(key, dtf);
        }
        int indexT = datetime.indexOf('T');
        if (indexT != -1) {
            // Unlike the single-argument tryParse, only a trailing ']' counts as zoned here, so a
            // trailing zone name is treated as local.
            boolean maybeZoned = datetime.endsWith("]");
            boolean maybeOffset = !maybeZoned && (datetime.endsWith("Z") ||
                    (datetime.indexOf('+', indexT) != -1) ||
                    (datetime.indexOf('-', indexT) != -1));
            try {
                if (maybeOffset)
                    return new EvsavoDateTime(OffsetDateTime.from(dtf.parse(datetime)));
            } catch (Exception e) {
            }
            try {
                if (maybeZoned)
                    return new EvsavoDateTime(ZonedDateTime.from(dtf.parse(datetime)));
            } catch (Exception e) {
            }
            try {
                LocalDateTime ldt = LocalDateTime.from(dtf.parse(datetime));
                // If the string looked zoned or offset but that parse failed, return null rather
                // than silently dropping the zone.
                if (maybeOffset || maybeZoned)
                    return null;
                return new EvsavoDateTime(ldt);
            } catch (Exception e) {
                // Fall back to the date-only parse below
            }
        }
        try {
            // The time part is taken to be the second space-separated token of the pattern. A
            // pattern with no space is always parsed as a date only.
            String timePattern = pattern.split(" ").length > 1 ? pattern.split(" ")[1].toLowerCase() : null;
            //Check if time is specified (has tokens, and months aren't written out if tokens specified)
            if (timePattern != null && (timePattern.contains("h") || (timePattern.contains("m") && !timePattern.contains("mmm")) || timePattern.contains("s"))) {
                try {
                    LocalDateTime ldt = LocalDateTime.from(dtf.parse(datetime));
                    return new EvsavoDateTime(ldt);
                } catch (DateTimeException e) { //If no time could be parsed, fall back to the date at midnight
                    logger.warn(e.getMessage(), e);
                    // If the pattern promised a time but the text lacks one, the result is still
                    // the date at midnight, after logging the failure.
                    return new EvsavoDateTime(LocalDate.from(dtf.parse(datetime)).atStartOfDay());
                }
            }
            LocalDate ld = LocalDate.from(dtf.parse(datetime));
            return new EvsavoDateTime(ld.atStartOfDay());
        } catch (Exception e) {
            return null;
        }
    }

    public static Object tryParse(Object obj) {
        if (obj == null) return null;
        if (obj instanceof EvsavoDateTime) return obj;
        if (obj instanceof OffsetDateTime) {
            return new EvsavoDateTime((OffsetDateTime) obj);
        }
        if (obj instanceof LocalDateTime) {
            return new EvsavoDateTime((LocalDateTime) obj);
        }
        if (obj instanceof LocalDate) {
            return new EvsavoDateTime((LocalDate) obj);
        }
        if (obj instanceof ZonedDateTime) {
            return new EvsavoDateTime((ZonedDateTime) obj);
        }
        if (obj instanceof Instant) {
            return new EvsavoDateTime((Instant) obj);
        }
        if (obj instanceof java.util.Date) {
            return new EvsavoDateTime((java.util.Date) obj);
        }
        if (obj instanceof Calendar) {
            return new EvsavoDateTime((Calendar) obj);
        }
        // Strings without a hyphen and any unsupported type come back unchanged, not null. Callers
        // must check the returned type.
        if (!(obj instanceof String)) return obj;
        String str = (String) obj;
        // all ISO dates and datetimes have hyphens
        if (!str.contains("-")) return obj;
        EvsavoDateTime wdt = tryParse(str);
        if (wdt != null) {
            return wdt;
        }
        return obj;
    }

    public static EvsavoDateTime tryParse(String datetime, String formatCode) {
        try {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern(formatCode);
            LocalDate ld;
            // A format with no day letter is parsed as a year and month and pinned to the first
            // day. Example: "yyyy-MM" on "2014-05" gives 2014-05-01.
            if (formatCode.toLowerCase().contains("d"))
                ld = LocalDate.parse(datetime, fmt);
            else {
                YearMonth ym = YearMonth.parse(datetime, fmt);
                ld = ym.atDay(1);
            }
            return new EvsavoDateTime(ld);
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * The string is parsed as a local date and time and then pinned to zone "Z", so the result is
     * always zoned at UTC. Unparseable input returns null.
     */
    public static EvsavoDateTime mockParse(String datetime, String formatCode) { //NOSONAR
        try {
            LocalDateTime ldt = LocalDateTime.parse(datetime, DateTimeFormatter.ofPattern(formatCode));
            ZonedDateTime zdt = ldt.atZone(ZoneId.of("Z"));
            return new EvsavoDateTime(zdt);
        } catch (Exception ex) { //NOSONAR
            return null;
        }
    }


    public OffsetDateTime getOffsetDateTime() {
        if (offsetDateTime != null)
            return offsetDateTime;
        if (localDateTime != null)
            return localDateTime.atZone(ZoneId.systemDefault()).toOffsetDateTime(); //don't use UTC for LocalDateTime
        return zonedDateTime.toOffsetDateTime();
    }

    public ZonedDateTime getZonedDateTime() {
        if (zonedDateTime != null)
            return zonedDateTime;
        return getOffsetDateTime().toZonedDateTime();
    }

    public LocalDateTime getLocalDateTime() {
        if (localDateTime != null)
            return localDateTime;
        return getOffsetDateTime().toLocalDateTime();
    }

    public LocalDate getLocalDate() {
        return getLocalDateTime().toLocalDate();
    }

    public Instant getInstant() {
        if (offsetDateTime != null)
            return offsetDateTime.toInstant();
        if (zonedDateTime != null)
            return zonedDateTime.toInstant();
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant();
    }

    /**
     * Converts internal EvsavoDateTime to a java.util.Date, according to original offset date
     *
     * @return java.util.Date
     */
    public java.util.Date getDateApplyOffset() {
        // A local value is rebuilt from its fields in the system zone, which gives the same
        // instant as getInstant.
        if (zonedDateTime == null && offsetDateTime == null) return toLegacyDate(localDateTime); //local date uses the same fields as the originating date
        return java.util.Date.from(getOffsetDateTime().toInstant()); //via Instant
    }

    /**
     * Converts internal EvsavoDateTime to a java.util.Date, ignoring original offset date
     *
     * @return java.util.Date
     */
    public java.util.Date getDateIgnoreOffset() {
        OffsetDateTime odt = getOffsetDateTime();
        LocalDateTime ldt = odt.toLocalDateTime();
        // The offset is discarded, and the wall-clock fields are reinterpreted in the system zone.
        // Milliseconds are lost because toLegacyDate only sets fields down to seconds.
        return toLegacyDate(ldt);
    }

    // Builds a java.util.Date from the local date/time fields in the system zone
    private static java.util.Date toLegacyDate(LocalDateTime ldt) {
        java.util.GregorianCalendar gregorianCalendar = new GregorianCalendar(ldt.getYear(),
                ldt.getMonthValue() - 1,
                ldt.getDayOfMonth(),
                ldt.getHour(),
                ldt.getMinute(),
                ldt.getSecond());
        return gregorianCalendar.getTime();
    }

    public Date getSqlDate() {
        return Date.valueOf(getLocalDate());
    }

    public Temporal getTemporal() {
        if (offsetDateTime != null)
            return offsetDateTime;
        if (zonedDateTime != null)
            return zonedDateTime;
        return localDateTime;
    }

    public EvsavoDateTime plus(TemporalAmount span) {
        if (offsetDateTime != null)
            return new EvsavoDateTime(offsetDateTime.plus(span));
        if (zonedDateTime != null)
            return new EvsavoDateTime(zonedDateTime.plus(span));
        // Only reached for local values. The result is converted to an offset in the system zone,
        // so it is no longer local.
        return new EvsavoDateTime(getOffsetDateTime().plus(span));
    }

    public String toString(String format) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        if (offsetDateTime != null)
            return formatter.format(offsetDateTime);
        if (zonedDateTime != null)
            return formatter.format(zonedDateTime);
        // A local value has no zone, so a pattern with zone or offset letters throws here.
        return formatter.format(localDateTime);
    }

    public String toLocalizedString(FormatStyle style) {
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(style);
        if (offsetDateTime != null)
            return formatter.format(offsetDateTime);
        if (zonedDateTime != null)
            return formatter.format(zonedDateTime);
        return formatter.format(localDateTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality and hashing use the instant, so the same moment stored with different offsets
        // or zones compares equal. Local values depend on the system zone.
        return getInstant().equals(((EvsavoDateTime) o).getInstant());
    }

    @Override
    public int hashCode() {
        return getInstant().hashCode();
    }

    public String toISO() {
        if (localDateTime != null)
            return localDateTime.toString();
        if (zonedDateTime != null)
            return zonedDateTime.toString();
        return offsetDateTime.toString();
    }

    /**
     * Returns a String representation of the stored date/time
     * Depending on the property date.format.mode,
     * the string may be formatted in legacy or ISO format
     *
     * @return date/time string
     */
    @Override
    public String toString() {
        // This auto-unboxes the mode flag. Every constructor calls initFormatMode, which always
        // assigns it, so it is never null here.
        if (legacyFormatMode) {
            //Formats the string to replicate legacy formatting behavior
            //Uses the offset of an OffsetDateTime, the system time zone for a LocalDateTime, otherwise the zone from the ZonedDateTime
            ZonedDateTime zonedDateTime;
            if (offsetDateTime != null) {
                zonedDateTime = offsetDateTime.toZonedDateTime();
            } else if (this.zonedDateTime != null) {
                zonedDateTime = this.zonedDateTime;
            } else {
                zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
            }
            // The letter 'H' is the 0 to 23 hour-of-day, so midnight prints as 00.
            return zonedDateTime.format(DateTimeFormatter.ofPattern("E MMM dd HH:mm:ss zzz yyyy"));
        } else {
            //Formats the string to always return formatted in ISO-8601 date time format
            if (offsetDateTime != null)
                return offsetDateTime.toString();
            if (zonedDateTime != null)
                return zonedDateTime.toString();
            if (localDateTime != null)
                return localDateTime.toString();
            return "null";
        }
    }

    /**
     * Sets fields that control behavior of EvsavoDateTime
     * (e.g., whether to use legacy formatting or not when casting as a string in toString() method)
     */
    private void initFormatMode() {
        // The property is read on every construction, so a change in it affects only objects
        // created afterward.
        String dateformat = EvsavoWrapper.getProperty("date.format.mode");
        if (dateformat == null || dateformat.equalsIgnoreCase("default")) {
            this.legacyFormatMode = false;
        } else if (dateformat.toLowerCase().contains("legacy")) {
            this.legacyFormatMode = true;
        } else {
            logger.warn("Invalid format for date.format.mode property in EvsavoReports.properties. Forcing value to 'default'.");
            this.legacyFormatMode = false;
        }
    }

    @Override
    public int compareTo(Object o) {
        // This throws ClassCastException for anything that is not a EvsavoDateTime.
        EvsavoDateTime wdt = (EvsavoDateTime) o;
        return this.getInstant().compareTo(wdt.getInstant());
    }

    /**
     * Rounds a EvsavoDateTime down to the given step
     *
     * @param step The duration of increment to round to (e.g., Duration.ofHours(1) to round to hour steps)
     * @return EvsavoDateTime that is rounded down to the nearest increment
     */
    public EvsavoDateTime round(TemporalAmount step) {
        OffsetDateTime newOdt = getOffsetDateTime();
        //Test for both types of accepted period types (Duration and Period)
        if (step.equals(Duration.ofSeconds(1))) {
            newOdt = newOdt.truncatedTo(ChronoUnit.SECONDS);
        } else if (step.equals(Duration.ofMinutes(1))) {
            newOdt = newOdt.truncatedTo(ChronoUnit.MINUTES);
        } else if (step.equals(Duration.ofHours(1))) {
            newOdt = newOdt.truncatedTo(ChronoUnit.HOURS);
        } else if (step.equals(Period.ofDays(1))) {
            newOdt = newOdt.truncatedTo(ChronoUnit.DAYS);
        } else if (step.equals(Period.ofMonths(1))) {
            // Truncation happens on the value after the system-zone conversion of local values, so
            // the result is an offset value.
            newOdt = newOdt.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
        } else if (step.equals(Period.ofYears(1))) {
            newOdt = newOdt.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
        } else {
            logger.error("Cannot round EvsavoDateTime to TemporalAmount: " + step.toString());
        }
        return new EvsavoDateTime(newOdt);
    }


}
