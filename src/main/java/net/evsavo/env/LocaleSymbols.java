package net.evsavo.env;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.evsavo.util.UrlUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Symbols and character references in text: the currency symbol of a locale, HTML character
 * references (&amp;amp;, &amp;#160;, ...) in template text, and text encoded for a URL.
 */
public class LocaleSymbols {

	/**
	 * @param locale the locale, or null for the default locale
	 * @return the currency symbol of the locale
	 */
	public static String getCurrencySymbol(Locale locale) {
		// With Locale.getDefault() as the fallback, the symbol follows the JVM's default locale,
		// so a null locale can give different symbols on different servers.
		if (locale == null)
			locale = Locale.getDefault();
		return DecimalFormatSymbols.getInstance(locale).getCurrencySymbol();
	}

	/**
	 * Replace the HTML character references in an attribute value or in body text by the
	 * characters they name.
	 * @param value the value or text as read, may be null
	 * @return the value with its characters
	 */
	public static String replaceSymbols(String value) {
		// null passes through, so an absent attribute stays absent.
		if (value == null)
			return null;
		// &apos; is XML's and HTML5's, not HTML 4's
		return StringEscapeUtils.unescapeHtml4(value.replace("&apos;", "'"));
	}

	/**
	 * Encode text for use in a URL (UTF-8, application/x-www-form-urlencoded).
	 * @param text the text
	 * @return the encoded text
	 */
	public static String encode(String text) {
		return UrlUtils.encode(text);
	}
}
