/*
 * Computes hyphenation points for a single word using iText's pattern-based Hyphenator. One
 * hyphenator is kept for the most recent locale and rebuilt whenever a call passes a different
 * locale. If no patterns exist for a locale, a warning is logged once per locale and an empty
 * array is returned. The reflective field reader is used to check whether the hyphenator actually
 * loaded a pattern tree.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.pdf.hyphenation.Hyphenation;
import com.itextpdf.text.pdf.hyphenation.Hyphenator;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.env.Log;

public class HyphenationHelper
{

    /**
     * Shared by all callers; alternating between two locales rebuilds the hyphenator on every
     * switch.
     */
    private static Locale locale;
    private static Hyphenator hyphenator;
    /**
     * Locales already reported as lacking patterns, so each missing locale warns only once.
     */
    private static Map warnedLocales = new HashMap();
    private static Log log = Log.getLogger(HyphenationHelper.class);

    /**
     * Returns an empty array for any word containing a non-letter, such as "co-op" or "abc1".
     */
    public static int[] hyphenate(Locale locale, String word)
    {
        for(int ind = 0; ind < word.length(); ind++) {
            if(Character.isLetter(word.charAt(ind)) == false)
                return new int[0];
        }

        if(HyphenationHelper.locale == null || HyphenationHelper.locale.equals(locale) == false)
        {
            HyphenationHelper.locale = locale;
            // The two 2 arguments are the minimum number of characters that must stay before and
            // after a hyphen.
            hyphenator = new Hyphenator(HyphenationHelper.locale.getLanguage(), HyphenationHelper.locale.getCountry(), 2, 2);

            // a hyphenator without a loaded tree cannot hyphenate this locale
            Object hyphenTree = getFieldValue(hyphenator, "hyphenTree");
            if(hyphenTree == null)
            {
                hyphenator = null;
                if(!warnedLocales.containsKey(locale)) {
                    warnedLocales.put(locale, locale);
                    log.warn("Could not find hyphenator for locale " + HyphenationHelper.locale);
                }
            }
        }
        // The locale field keeps the failed locale, so repeated calls for it return here at once
        // without reloading.
        if(hyphenator == null) {
            return new int[0];
        }
        Hyphenation hyp = hyphenator.hyphenate(word);
        if(hyp == null) {
            return new int[0];
        }
        return hyp.getHyphenationPoints();
    }

    /**
     * Searches only fields declared on the object's own class, not inherited ones, and returns
     * null when the field is absent or cannot be read.
     */
    public static Object getFieldValue(Object o, String fieldName)
    {
        Field fields[] = o.getClass().getDeclaredFields();
        for(int i = 0; i < fields.length; i++)
            if(fieldName.equals(fields[i].getName()))
                try
                {
                    fields[i].setAccessible(true);
                    return fields[i].get(o);
                }
                catch(IllegalAccessException ex) { return null; }

        return null;
    }
}
