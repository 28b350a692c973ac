package net.evsavo.util.number;

import java.util.Locale;

/**
 * Number parsing under the names the 001 sources use; the same as NumberUtils.parseLocalized.
 */
public class NumberChecker {

    /**
     * @param num the text
     * @param locale the locale (null for the default parse locale)
     * @return the number, or null if the text is empty or not a number.
     * @see NumberUtils#parseLocalized(String, Locale)
     */
    public static Number parse(String num, Locale locale) {
        return NumberUtils.parseLocalized(num, locale);
    }

    /** Same as parse. */
    public static Number parseNumber(String num, Locale locale) {
        return NumberUtils.parseLocalized(num, locale);
    }
}
