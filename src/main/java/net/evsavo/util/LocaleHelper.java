/*
 * Picks the locale for parsing data: the template's locale if the report requests it, else US.
 */
package net.evsavo.util;

import java.util.Locale;

import net.evsavo.xmlreport.ProcessReport;

// Helpers for selecting correct locale for parsing data
public class LocaleHelper {
    public static Locale DEFAULT_LOCALE =  Locale.US;

    public static Locale chooseParseLocale(ProcessReport proc, Locale locale) {
        if (proc.isUseTemplateLocaleToParseData()) {
            return locale;
        } else {
            return DEFAULT_LOCALE;
        }
    }
}
