package net.evsavo.chart.chartdirector;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.env.Log;
import net.evsavo.util.datetime.EvsavoDateTime;

public class ChartConstants {
    public static Log logger = Log.getLogger(ChartConstants.class);
    public static final  String DEFAULT_FONT_NAME = "Calibri";
    public static final  double DEFAULT_FONT_SIZE = 10.0D;
    /**
     * default row height, in inches (10.5pt)
     */
    public static final double DEFAULT_ROW_HEIGHT_IN= 0.14583333333333334;

    /**
     * Chart object mark.
     */
    public static final String OVERRIDDEN_MARK = "OVERRIDDEN";

    /**
     * Each palette lists colors in RGB order, 0xRRGGBB.
     */
    static final int PALETTE_1[] = new int[]{0x4f81bd, 0xC0504D, 0x9BBB59, 0x8064A2, 0x4BACC6, 0xF79646};
    static final int PALETTE_2[] = new int[]{0x4572A7, 0xAA4643, 0x89A54E, 0x71588F, 0x4198AF, 0xDB843D};
    static final int PALETTE_3[] = new int[]{0x93A9CF, 0xD19392, 0xB9CD96, 0xA99BBD, 0x91C3D5, 0xF9B590};
    static final int PALETTE_4[] = new int[]{0x40699C, 0x9E413E, 0x7F9A48, 0x695185, 0x3C8DA3, 0xCC7B38};
    /**
     * PALETTE_5, PALETTE_9 and PALETTE_11 hold five colors each, which fills the final five
     * entries of the maps whose sizes end in 5 or 11.
     */
    static final int PALETTE_5[] = new int[]{0xAABAD7, 0xD9AAA9, 0xC6D6AC, 0xBAB0C9, 0xA9CEDC, };
    static final int PALETTE_6[] = new int[]{0x3C6494, 0x963D3B, 0x799244, 0x634D7E, 0x39869B, 0xC27535, };
    static final int PALETTE_7[] = new int[]{0x4978B1, 0xB34A47, 0x91AF53, 0x775D97, 0x46A1B9, 0xE78C41, };
    static final int PALETTE_8[] = new int[]{0x7E9BC8, 0xCA7E7D, 0xAEC683, 0x9B89B3, 0x7CBBCF, 0xF8AA79, };
    static final int PALETTE_9[] = new int[]{0xB6C3DC, 0xDDB6B5, 0xCDDBB8, 0xC3BAD0, 0xB5D4E0, };
    static final int PALETTE_10[] = new int[]{0x39608E, 0x903A38, 0x748C41, 0x5F4979, 0x368195, 0xBA7032, };
    static final int PALETTE_11[] = new int[]{0xBCC8DF, 0xE0BCBC, 0xD1DEBE, 0xC8C0D4, 0xBBD7E3, };
    static final int PALETTE_12[] = new int[]{0x385D8A, 0x8C3836, 0x71893F, 0x5C4776, 0x357D91, 0xB66D31, };
    static final int PALETTE_13[] = new int[]{0x426DA1, 0xA44340, 0x849F4B, 0x6C548A, 0x3F92A9, 0xD37F3A, };
    static final int PALETTE_14[] = new int[]{0x4B7BB4, 0xB74C49, 0x94B255, 0x7A5F9A, 0x47A4BD, 0xEC8F42, };
    static final int PALETTE_15[] = new int[]{0x7394C5, 0xC87372, 0xA9C379, 0x9480AE, 0x70B7CD, 0xF8A56E, };
    static final int PALETTE_16[] = new int[]{0xA1B4D4, 0xD6A1A0, 0xC0D2A4, 0xB3A8C4, 0xA0CAD9, 0xF9BE9E, };

    /**
     * combined palettes, one per size
     */
    static int PALETTE_MAP_5[] = new int[5];
    /**
     * Each map is filled in the static block below by concatenating palettes of five or six
     * colors.
     */
    static int PALETTE_MAP_6[] = new int[6];
    static int PALETTE_MAP_11[] = new int[11];
    static int PALETTE_MAP_12[] = new int[12];
    static int PALETTE_MAP_17[] = new int[17];
    static int PALETTE_MAP_18[] = new int[18];
    static int PALETTE_MAP_23[] = new int[23];
    static int PALETTE_MAP_24[] = new int[24];
    static int PALETTE_MAP_29[] = new int[29];
    static int PALETTE_MAP_30[] = new int[30];

    /**
     * palette to use for a given number of entries, indexed by count - 1
     */
    public static Object[] PALETTE_BY_COUNT = {PALETTE_MAP_5, PALETTE_MAP_5, PALETTE_MAP_5, PALETTE_MAP_5,
            PALETTE_MAP_5, PALETTE_MAP_6, PALETTE_MAP_11, PALETTE_MAP_11, PALETTE_MAP_11, PALETTE_MAP_11,
            PALETTE_MAP_11, PALETTE_MAP_12, PALETTE_MAP_17, PALETTE_MAP_17, PALETTE_MAP_17, PALETTE_MAP_17,
            PALETTE_MAP_17, PALETTE_MAP_18, PALETTE_MAP_23, PALETTE_MAP_23, PALETTE_MAP_23, PALETTE_MAP_23,
            PALETTE_MAP_23, PALETTE_MAP_24, PALETTE_MAP_29, PALETTE_MAP_29, PALETTE_MAP_29, PALETTE_MAP_29,
            PALETTE_MAP_29, PALETTE_MAP_30};

    static {
        // Copies only the first five colors of PALETTE_1.
        for (int idx=0; idx<PALETTE_MAP_5.length; idx++)
            PALETTE_MAP_5[idx] = PALETTE_1[idx];
        for (int idx=0; idx<PALETTE_2.length; idx++)
            PALETTE_MAP_6[idx] = PALETTE_2[idx];

        for (int idx=0; idx<PALETTE_2.length; idx++)
            PALETTE_MAP_11[idx] = PALETTE_2[idx];
        // Positions 6 to 10 take PALETTE_3[0..4], so PALETTE_3's sixth color is not used here.
        for (int idx=PALETTE_MAP_6.length; idx<PALETTE_MAP_11.length; idx++)
            PALETTE_MAP_11[idx] = PALETTE_3[idx-PALETTE_MAP_6.length];

        for (int idx=0; idx<PALETTE_4.length; idx++)
            PALETTE_MAP_12[idx] = PALETTE_4[idx];
        for (int idx=PALETTE_4.length; idx<PALETTE_MAP_12.length; idx++)
            PALETTE_MAP_12[idx] = PALETTE_1[idx-PALETTE_4.length];

        for (int idx=0; idx<PALETTE_4.length; idx++)
            PALETTE_MAP_17[idx] = PALETTE_4[idx];
        // Fills positions 6 to 11 from PALETTE_1 and positions 12 to 16 from PALETTE_5.
        for (int idx=PALETTE_4.length; idx<PALETTE_MAP_12.length; idx++)
            PALETTE_MAP_17[idx] = PALETTE_1[idx-PALETTE_4.length];
        for (int idx=PALETTE_MAP_12.length; idx<PALETTE_MAP_17.length; idx++)
            PALETTE_MAP_17[idx] = PALETTE_5[idx-PALETTE_MAP_12.length];

        for (int idx=0; idx<PALETTE_6.length; idx++)
            PALETTE_MAP_18[idx] = PALETTE_6[idx];
        for (int idx=PALETTE_6.length; idx<PALETTE_MAP_12.length; idx++)
            PALETTE_MAP_18[idx] = PALETTE_7[idx-PALETTE_6.length];
        for (int idx=PALETTE_MAP_12.length; idx<PALETTE_MAP_18.length; idx++)
            PALETTE_MAP_18[idx] = PALETTE_8[idx-PALETTE_MAP_12.length];

        // dup of PALETTE_MAP_18 + PALETTE_9
        for (int idx=0; idx<PALETTE_6.length; idx++)
            PALETTE_MAP_23[idx] = PALETTE_6[idx];
        for (int idx=PALETTE_6.length; idx<PALETTE_MAP_12.length; idx++)
            PALETTE_MAP_23[idx] = PALETTE_7[idx-PALETTE_6.length];
        for (int idx=PALETTE_MAP_12.length; idx<PALETTE_MAP_18.length; idx++) // have appended to 18 elements
            PALETTE_MAP_23[idx] = PALETTE_8[idx-PALETTE_MAP_12.length];
        for (int idx=PALETTE_MAP_18.length; idx<PALETTE_MAP_23.length; idx++)
            PALETTE_MAP_23[idx] = PALETTE_9[idx-PALETTE_MAP_18.length];

        for (int idx=0; idx<PALETTE_10.length; idx++)
            PALETTE_MAP_24[idx] = PALETTE_10[idx];
        for (int idx=PALETTE_10.length; idx<PALETTE_MAP_12.length; idx++)
            PALETTE_MAP_24[idx] = PALETTE_2[idx-PALETTE_10.length];
        for (int idx=PALETTE_MAP_12.length; idx<PALETTE_MAP_18.length; idx++) // have appended to 18 elements
            PALETTE_MAP_24[idx] = PALETTE_1[idx-PALETTE_MAP_12.length];
        for (int idx=PALETTE_MAP_18.length; idx<PALETTE_MAP_24.length; idx++)
            PALETTE_MAP_24[idx] = PALETTE_3[idx-PALETTE_MAP_18.length];

        // dup of PALETTE_MAP_24 + PALETTE_11
        for (int idx=0; idx<PALETTE_10.length; idx++)
            PALETTE_MAP_29[idx] = PALETTE_10[idx];
        for (int idx=PALETTE_10.length; idx<PALETTE_MAP_12.length; idx++)
            PALETTE_MAP_29[idx] = PALETTE_2[idx-PALETTE_10.length];
        for (int idx=PALETTE_MAP_12.length; idx<PALETTE_MAP_18.length; idx++) // have appended to 18 elements
            PALETTE_MAP_29[idx] = PALETTE_1[idx-PALETTE_MAP_12.length];
        for (int idx=PALETTE_MAP_18.length; idx<PALETTE_MAP_24.length; idx++)
            PALETTE_MAP_29[idx] = PALETTE_3[idx-PALETTE_MAP_18.length];
        for (int idx=PALETTE_MAP_24.length; idx<PALETTE_MAP_29.length; idx++)
            PALETTE_MAP_29[idx] = PALETTE_11[idx-PALETTE_MAP_24.length];

        for (int idx=0; idx<PALETTE_12.length; idx++)
            PALETTE_MAP_30[idx] = PALETTE_12[idx];
        // The 30-entry map is made of five 6-color blocks, PALETTE_12 through PALETTE_16, in that
        // order.
        for (int idx=PALETTE_12.length; idx<PALETTE_MAP_12.length; idx++)
            PALETTE_MAP_30[idx] = PALETTE_13[idx-PALETTE_12.length];
        for (int idx=PALETTE_MAP_12.length; idx<PALETTE_MAP_18.length; idx++) // have appended to 18 elements
            PALETTE_MAP_30[idx] = PALETTE_14[idx-PALETTE_MAP_12.length];
        for (int idx=PALETTE_MAP_18.length; idx<PALETTE_MAP_24.length; idx++)
            PALETTE_MAP_30[idx] = PALETTE_15[idx-PALETTE_MAP_18.length];
        for (int idx=PALETTE_MAP_24.length; idx<PALETTE_MAP_30.length; idx++) // have appended to 30 elements
            PALETTE_MAP_30[idx] = PALETTE_16[idx-PALETTE_MAP_24.length];
    }

    /** array of how many seconds are in each unit; increasing */
    public static long[] UNIT_SECONDS = {
            1,
            60 *1,
            60 *60 *1,
            24 *60 *60 *1,
            30 *24 *60 *60 *1,
            12 *30 *24 *60 *60 *1
    };
    /** array of unit names (for TemporalAmount's); incrementing */
    public static String[] UNIT_NAMES = {
            "seconds",
            "minutes",
            "hours",
            "days",
            "months",
            "years"
    };


    public static double twipsToPixels(int twips, int dpi) {
        double doubTwips= (double)twips;
        double doubDpi = (double)dpi;
        // 1440 twips make one inch, so 1440 twips at 96 dpi gives 96.0 px, and 20 twips (1 pt)
        // gives 1.333 px.
        return doubTwips *doubDpi /1440; // 1 inch: 1440 twips
    }
    public static double inchesToPixels(double inches, int dpi) {
        return inches *dpi ;
    }
    public static int pixelsToTwips(int px, int dpi) {
        // Casting truncates, so 1 px at 96 dpi gives 15 twips.
        return (int) (((double) px / (double) dpi) * 1440.0);
    }

    /** convert points (double pt) to pixels (int px)
     *
     * @param pt - points, a double
     * @param dpi - dots per inch (resolution)
     * @return pixels, an integer
     */
    public static int pointsToPixels(double pt, int dpi) {
        // Casting truncates toward zero, so 10 pt at 96 dpi gives 13 px, not 13.33.
        return (int) ((pt /72) *dpi);
    }

    /**
     * Changes the array in place; returns true when at least one null was replaced.
     */
    public static boolean fillNullsWithZero(Double[] doubles) {
        return fillNulls(0, doubles);
    }

    public static boolean fillNulls(double value, Double[] doubles) {
        boolean hasNull = false;
        for (int i = 0; i < doubles.length; i++) {
            if (doubles[i] == null) {
                doubles[i] = value;
                hasNull = true;
            }
        }
        return hasNull;
    }

    public static double[] unboxAll(Double[] doubles) {
        double[] primitives = new double[doubles.length];
        for (int i = 0; i < doubles.length; i++) {
            // Unboxing a null element throws NullPointerException, so fillNulls should run first.
            primitives[i] = doubles[i];
        }
        return primitives;
    }

    public static int toChartRotation(String officeAngle, boolean isVertAx) {

        // Office angles are stored in 60000ths of a degree, so 5400000 is 90 degrees.
        int rot = parseAngle( officeAngle);

        // Integer division drops fractions of a degree, truncating toward zero.
        int degrees = rot /60000;

        int cdAngle = -1 * degrees;
//         because chartdirector uses right-handed (counter-clockwise); ms office doc uses left-handed (clockwise) rotation

        if (isVertAx)
            cdAngle-=90; // vertical axis already rotated 90 by cd: reflect that

        return cdAngle;
    }

    private static int parseAngle(String officeAngle) {
        final int Min = -60000 * 90, Max = 60000 * 90;
        // A non-numeric string throws NumberFormatException. Values outside plus or minus 90
        // degrees are turned into 0 rather than clamped.
        int angle = Integer.valueOf( officeAngle).intValue();
        if (angle < Min || angle > Max)
            angle = 0;
        return angle;
    }

    public static double parseFontSize(String fontSz) {
        // Office font sizes are in hundredths of a point, so "1050" gives 10.5.
        return Double.parseDouble( fontSz) /100;
    }

    public static String stripDateFormat(String officeDateFormat) {
        String cdDateFormat = officeDateFormat;

        // do not pass pattern characters's for bracket expressions; may be in invalid contexts
        if (cdDateFormat.startsWith( "[")) {            // apply in pos 0
            // Removes everything up to the first ']'. If there is none, indexOf returns -1 and the
            // string stays unchanged.
            int start = cdDateFormat.indexOf( "]");
            cdDateFormat = cdDateFormat.substring( start +1); // skip beyond delimiters
        }
        if (cdDateFormat.contains( "@")) // if present, remove character '@'
            cdDateFormat = cdDateFormat.replaceAll( "@", "");

        // also specific to chartDirector, remove ';' char
        if (cdDateFormat.contains( ";"))
            cdDateFormat = cdDateFormat.replaceAll( ";", "");

        // no error handler: either valid or not, return what we found if invalid
        return cdDateFormat;
    }


    /**
     * Chooses time unit scale for the given date span, or reuses the unit recorded on the x axis.
     * Note: sets the base time unit on xPrimaryAxis, if it does not already have one.
     *
     * @param xPrimaryAxis
     * @param dates
     * @return TemporalAmount expected by ChartDirector layer.setXData call
     */
    public static TemporalAmount chooseTimeUnit(ChartAxis xPrimaryAxis, ArrayList<EvsavoDateTime> dates) {

        // Sorting means the first and last elements are the earliest and latest dates. An empty
        // list causes an index error in chooseTimeUnitFor.
        EvsavoDateTime[] sortedDates = dates.toArray(new EvsavoDateTime[dates.size()]);
        Arrays.sort( sortedDates);

        final int multiplier = 1;
        return chooseTimeUnitFor( xPrimaryAxis, multiplier, sortedDates);
    }


    /**
     * Uses the base time unit of the x axis if it has one; otherwise guesses one from the span of the dates
     * and records it on the axis.
     *
     * @param xPrimaryAxis - required
     * @param multiplier - the step size between two adjacent values
     * @param dates - sorted chart date values
     *
     * @return Duration, or Period
     */
    public static TemporalAmount chooseTimeUnitFor(ChartAxis xPrimaryAxis, int multiplier, EvsavoDateTime[] dates) {

        // The first call records its unit on the axis, so every later call for the same axis
        // reuses it regardless of its own dates.
        if (!xPrimaryAxis.hasBaseTimeUnit()) {

            String unit = unitForSpan( dates[0], dates[dates.length-1], dates.length);

            xPrimaryAxis.setBaseTimeUnit( unit);

            return toTemporalAmount( unit, multiplier);

        } else { // does have a base time unit; apply it
            return toTemporalAmount( xPrimaryAxis.getBaseTimeUnit(), multiplier);
        }
    }

    /**
     * Picks the smallest unit larger than the average interval between the ticks.
     * @param start first date
     * @param end last date
     * @param numTicks number of ticks
     * @return unit name
     */
    public static String unitForSpan(EvsavoDateTime start, EvsavoDateTime end, int numTicks) {
        long diffMilli = end.getDateIgnoreOffset().getTime() -start.getDateIgnoreOffset().getTime();
        // This is the average gap per tick, dividing by the count and not the count minus 1. For
        // example, 10 dates over 9 days give about 77760 s, which is "days".
        long diffSeconds = TimeUnit.SECONDS.convert( diffMilli, TimeUnit.MILLISECONDS) /numTicks;
        int i=1;
        // Starts at 1, so the result is never "seconds"; a gap under 60 s gives "minutes".
        for ( ; i<UNIT_SECONDS.length; i++) {
            if (diffSeconds < UNIT_SECONDS[i])
                return UNIT_NAMES[i];
        }
        return "years";
    }

    public static TemporalAmount toTemporalAmount(String unit, int multiplier) {
        // An unknown unit name is treated as months; a null unit throws NullPointerException.
        switch (unit) {
            case "seconds":
                return Duration.ofSeconds(multiplier);
            case "minutes":
                return Duration.ofMinutes(multiplier);
            case "hours":
                return Duration.ofHours(multiplier);
            case "days":
                return Duration.ofDays(multiplier);
            case "years":
                return Period.ofYears(multiplier);
            case "months":
                // fall-thru to case default
            default:
                return Period.ofMonths(multiplier);
        }
    }

    /** Builds a date format pattern from a date string.
     * Example: 7/27/2015 16:59:58 gives M/dd/yyyy HH:mm:ss
     */
    public static String convertDateFormat(String cdDateString) {
        Pattern pattern = Pattern.compile( ChartConstants.DATE_PATTERN);

        Matcher matcher = pattern.matcher( cdDateString);

        StringBuilder format = new StringBuilder();

        ArrayList<String> groups = new ArrayList<String>();
        // Every match adds all of its groups, so more than one date in the string makes the list
        // longer than the one-match sizes the assert expects.
        while (matcher.find()) { // prime the values
            for (int i = 0; i <= matcher.groupCount(); i++) {
                groups.add( matcher.group( i));
            }
        }
        assert (groups.size() == 4 || groups.size() == 10);
        // codes[i-1] holds the pattern letter for group i; the spaces belong to groups that are
        // skipped or handled separately.
        char[] codes = new char[]{'M', ' ', 'd', 'y', ' ', ' ', 'H', 'm', 's'};
        for (int i = 1; i < groups.size(); i++) {

            // Groups are identified by their DateFormatPart ordinal, so the enum's order must
            // match the order of the groups in DATE_PATTERN.
            if (i == DateFormatPart.FULL_TIME.ordinal())
                continue; // entire time match; ignore

            String group = groups.get( i);

            // The separator is copied as it is. If it is absent, the time part is dropped even
            // when a time matched.
            if (i == DateFormatPart.SEPARATOR.ordinal()) {
                // no separator means there is no time part
                if (group == null)
                    break;
                else {
                    format.append( group);
                    continue; // next group value
                }
            }

            // the optional group that wraps the days and their '/' is skipped
            if (group != null && i == DateFormatPart.DAYS_OPTIONAL.ordinal())
                continue;


            if (group != null) {
                char[] chars = new char[group.length()];
                // The pattern letter is repeated once per digit, so "2015" gives "yyyy" and "7"
                // gives "M".
                Arrays.fill( chars, codes[i -1]);
                format.append( chars);
            } else continue;

            // Separators are added only after the month, day, hour and minute parts, giving
            // M/dd/yyyy HH:mm:ss.
            if (i == DateFormatPart.MONTHS.ordinal() || i == DateFormatPart.DAYS.ordinal())
                format.append( "/");
            else if (i == DateFormatPart.HOURS.ordinal() || i == DateFormatPart.MINUTES.ordinal())
                format.append( ":");
        }

        return format.toString();
    }

    /**
     * date with optional middle part, optionally followed by a separator and a time of hours, minutes and seconds
     */
    private static final String DATE_PATTERN = "(\\d+)\\/((\\d+)\\/)?(\\d+)([ ,\\n])?((\\d{1,2}):(\\d{1,2}):(\\d{1,2}))?";

    /**
     * The ordinals match the capture group numbers in DATE_PATTERN, with group 0 being the whole
     * match.
     */
    private enum DateFormatPart {
        FULL_STRING,
        MONTHS,
        DAYS_OPTIONAL,
        DAYS,
        YEARS,

        SEPARATOR,
        FULL_TIME,
        HOURS,
        MINUTES,
        SECONDS;

        public static DateFormatPart[] copyValues() {
            return DateFormatPart.values().clone();
        }

        public static DateFormatPart fromName(String name) {
            return Enum.valueOf( DateFormatPart.class, name);
        }
    }
}
