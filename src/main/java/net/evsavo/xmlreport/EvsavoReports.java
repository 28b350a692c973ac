package net.evsavo.xmlreport;

import com.google.zxing.WriterException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.IllformedLocaleException;
import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.StringUtils;

/**
 * Static helper methods used by report processing.
 */
public abstract class EvsavoReports {
    /**
     * Dots per inch for screen output.
     */
    public static final int DPI_SCREEN = 96;

    /**
     * Dots per inch for print output.
     */
    public static final int DPI_PRINT = 300;

    private static Locale defaultLocale = null;
    private static Locale defaultAsianLocale = null;
    private static Locale defaultBidiLocale = null;
    private static String formatDate = null;
    private static String formatNumber = null;

    private static Log log = Log.getLogger(EvsavoReports.class);

    /**
     * Lazy one-time setup: after the first run defaultLocale is non-null, so every later call
     * returns at once and property changes made afterwards are not picked up.
     */
    private static void initLocales() {
        if (defaultLocale != null)
            return;

        // checking report locale (and setting to user's default):
        ReportProperties properties = new ReportProperties();
        // Values shorter than two characters, including empty, fall back to the JVM default
        // locale.
        String loc = properties.get("report.locale").getValue();
        if (loc == null || loc.length() < 2) {
            defaultLocale = Locale.getDefault();
        } else {
            // loadLocale accepts an IETF tag such as "en-US" or the "en_US" form; other strings
            // throw IllegalArgumentException out of this method.
            defaultLocale = loadLocale(loc);
            if (defaultLocale == null) {
                defaultLocale = Locale.getDefault();
                log.warn("Cannot create locale for " + loc + ", setting to " + defaultLocale.getLanguage() + '_' + defaultLocale.getCountry());
            }
        }


        // checking asian locale (and setting to user's default):
        loc = properties.getString("report.locale_asian");
        // Same rules as report.locale: under two characters means the JVM default.
        if (loc == null || loc.length() < 2) {
            defaultAsianLocale = Locale.getDefault();
        } else {
            defaultAsianLocale = loadLocale(loc);
            if (defaultAsianLocale == null) {
                defaultAsianLocale = Locale.getDefault();
                log.warn("Cannot create locale for " + loc + ", setting to " + defaultAsianLocale.getLanguage() + '_' + defaultAsianLocale.getCountry());
            }
        }

        loc = properties.getString("report.locale_bidi");
        if (loc == null || loc.length() < 2) {
            // The Locale constructor lowercases the language and uppercases the country, so this
            // is ar_SA.
            defaultBidiLocale = new Locale("AR", "sa");
        } else {
            defaultBidiLocale = loadLocale(loc);
            if (defaultBidiLocale == null) {
                defaultBidiLocale = new Locale("AR", "sa");
                log.warn("Cannot create locale for " + loc + ", setting to " + defaultBidiLocale.getLanguage() + '_' + defaultBidiLocale.getCountry());
            }
        }

        // The format overrides stay null unless set; getFormatNumber then builds a pattern,
        // getFormatDate returns null.
        if (properties.isSet("format.number"))
            formatNumber = properties.get("format.number").getValue();
        if (properties.isSet("format.date"))
            formatDate = properties.get("format.date").getValue();
    }

    /**
     * Loads a string into a locale - failing over to older methods automatically
     */
    public static Locale loadLocale(String localeString) {
        // Null or empty gives null rather than an exception.
        if (StringUtils.isNullOrEmpty(localeString))
            return null;

        // first check for a valid IETF language tag
        Locale locale = null;
        // The builder accepts only well-formed BCP 47 tags; an underscore makes "en_US"
        // ill-formed, so that form falls through to the JDK-style parsing below.
        try {
            locale = new Locale.Builder().setLanguageTag(localeString).build();
        } catch (IllformedLocaleException igg) {
        }
        if (locale != null) {
            DebugException2.breakIfDebug();
            return locale;
        }

        // check 2 or 5 character JDK style
        if (localeString.length() != 2 && localeString.length() != 5)
            throw new IllegalArgumentException("Locale string must be of the form en or en_US. Was set to " + localeString);

        // Only the length is checked, so index 2 may be any separator: "en_US" gives language
        // "en", country "US".
        if (localeString.length() == 2)
            return new Locale(localeString);
        return new Locale(localeString.substring(0, 2), localeString.substring(3));
    }

    /**
     * @return The default locale - the JVM default locale unless the "report.locale" property is set.
     */
    public static Locale getDefaultLocale() {
        // Each getter triggers the lazy setup so callers never see the null initial values.
        initLocales();
        return defaultLocale;
    }

    /**
     * @return The default Asian locale - the JVM default locale unless the "report.locale_asian" property is set.
     */
    public static Locale getDefaultAsianLocale() {
        initLocales();
        return defaultAsianLocale;
    }

    /**
     * @return The default Bidi (righthand) locale - the ar-SA locale unless the "report.locale_bidi" property is set.
     */
    public static Locale getDefaultBidiLocale() {
        initLocales();
        return defaultBidiLocale;
    }


    /**
     * Shortcut for SystemWrapper.getResourceFromBundle(name).
     *
     * @param name The name of the resource - such as "error.parse_int".
     * @return The resource text.
     * @see SystemWrapper#getResourceFromBundle(String)
     */
    public static String getResource(String name) {
        return SystemWrapper.getResourceFromBundle(name);
    }

    /**
     * Returns the resource with the passed values plugged into it.
     *
     * @param name The name of the resource - such as "error.parse_int".
     * @param obj  An array of values to plug into stated locations.
     * @return The resource text formatted with the values.
     */
    public static String getResource(String name, Object[] obj) {
        // MessageFormat fills {0}, {1}, ... from the array; a single quote in the resource text
        // starts quoted text and is not printed as is.
        return MessageFormat.format(getResource(name), obj);
    }

    /**
     * Returns the resource with the passed value plugged into it.
     *
     * @param name The name of the resource - such as "error.parse_int".
     * @param obj  The value to plug into the stated location.
     * @return The resource text formatted with the value.
     */
    public static String getResource(String name, String obj) {
        // The single string fills the {0} placeholder.
        return MessageFormat.format(getResource(name), obj);
    }

    /**
     * Gets a property. If EvsavoWrapper has no property with that name, this checks for a
     * system property with that name.
     *
     * @param name  The symbolic name of the property.
     * @return The property value.
     */
    @Deprecated
    public static String getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * Gets a property or returns the default specified value.
     * If EvsavoWrapper has no property with that name, this checks for a system property with that name.
     *
     * @param name  The symbolic name of the property.
     * @param def   The value to be used if no value set.
     * @return The property value.
     */
    @Deprecated
    public static String getProperty(String name, String def) {
        // A EvsavoWrapper value wins and is trimmed; the system property value is returned
        // untrimmed, and def only when neither is set.
        String rtn = EvsavoWrapper.getProperty(name);
        if (rtn != null)
            return rtn.trim();

        rtn = System.getProperty(name, def);
        return rtn;
    }

    /**
     * Returns null unless format.date is configured, so callers must handle null.
     */
    public static String getFormatDate(Locale locale) {
        initLocales();

        if (formatDate != null)
            return formatDate;
        return null;
    }

    public static String getFormatNumber(Locale locale) {
        initLocales();

        if (formatNumber != null)
            return formatNumber;

        // Builds the default from the JVM default locale's number format and adds an explicit
        // negative subpattern, e.g. "#,##0.###" with minus '-' becomes "#,##0.###;-#,##0.###".
        DecimalFormat decFmt = (DecimalFormat) NumberFormat.getNumberInstance();
        DecimalFormatSymbols sym = decFmt.getDecimalFormatSymbols();
        String format = decFmt.toPattern();
        format += ";" + sym.getMinusSign() + format;
        return format;
    }

    /**
     * @return The default font size, in half-points, taking into account the default word version if set.
     */
    public static int getDefFontSize() {
        return getDefFontSize(-1);
    }

    /**
     * @return The default font size, in half-points, taking into account the word version if passed in or set.
     */
    public static int getDefFontSize(int version) {
        // -1 means use the word.version property.
        if (version == -1) {
            ReportProperties props = new ReportProperties();
            version = props.get("word.version").getInt();
        }

        int rtn;
        // Sizes are half-points: 2000 to 2003 give 24 (12 pt), 2007 and 2010 give 20 (10 pt), any
        // other value gives 22 (11 pt).
        switch (version) {
            case 2000:
            case 2002:
            case 2003:
                rtn = 24;
                break;
            case 2007:
            case 2010:
                rtn = 20;
                break;
            default:
                rtn = 22;
                break;
        }
        return rtn;
    }

    /**
     * Create a barcode image (as a byte[]) from the passed in data.
     *
     * @param dpi           The dpi to make the barcode.
     * @param barcodeFormat The format to use for the barcode.
     * @param value         The text to be encoded.
     * @param widthTwips    The width of the barcode, in twips (1/1440 of an inch).
     * @param heightTwips   The height of the barcode, in twips (1/1440 of an inch).
     * @return An image.
     * @throws IOException If there is a problem creating the image.
     */
    public static byte[] createBarcode(int dpi, String barcodeFormat, String value, int widthTwips, int heightTwips) throws IOException {
        // Both checked exceptions are wrapped as IOException with the cause kept, so callers
        // handle one type.
        try {
            return ReportProcessor.encodeBarcode(dpi, barcodeFormat, value, widthTwips, heightTwips);
        } catch (WriterException e) {
            throw new IOException("createBarcode() error " + e.getMessage(), e);
        } catch (DataSourceException e) {
            throw new IOException("createBarcode() error " + e.getMessage(), e);
        }
    }


}
