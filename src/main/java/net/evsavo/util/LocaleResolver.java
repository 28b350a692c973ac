/*
 * Chooses the locale for parsing data: the template's locale when the report asks for it,
 * otherwise US.
 */
package net.evsavo.util;

import java.util.Locale;

import net.evsavo.xmlreport.ProcessReport;

public class LocaleResolver {
    public static Locale DEFAULT_LOCALE = Locale.US;

    public static Locale resolveLocale(ProcessReport proc, Locale locale) {
        return (proc.isUseTemplateLocaleToParseData() ? locale : DEFAULT_LOCALE);
    }
    
}
