package net.evsavo.document;

import java.io.Serializable;
import java.util.Locale;

import net.evsavo.xmlreport.EvsavoReports;

/**
 * A set of locales, one each for Latin, bidi and East Asian text. All are optional.
 */
public final class LangProperty implements Serializable
{
	/** Locale to use for Latin characters. Null if not set. */
	private final Locale latin;
	/** Locale to use for bidi characters. Null if not set. */
	private final Locale bidi;
	/** Locale to use for East Asian characters. Null if not set. */
	private final Locale eastAsia;

	/** Default language property from the default locales. */
	public static LangProperty DEFAULT = new LangProperty(EvsavoReports.getDefaultLocale(),
			EvsavoReports.getDefaultBidiLocale(), EvsavoReports.getDefaultAsianLocale());

	/**
	 * Any of the three locales may be null to leave it unset.
	 */
	public LangProperty(Locale latin, Locale bidi, Locale eastAsia)
	{
		this.latin = latin;
		this.bidi = bidi;
		this.eastAsia = eastAsia;
	}

	public LangProperty(LangProperty src)
	{
		this.latin = src.latin;
		this.bidi = src.bidi;
		this.eastAsia = src.eastAsia;
	}

	/** Apply overrides. Any non-null value overrides the set value. */
	public LangProperty withLocales(Locale latin, Locale bidi, Locale eastAsia)
	{
		// A null argument keeps the current locale, so this cannot clear one.
		return new LangProperty(latin != null ? latin : this.latin,
														bidi != null ? bidi : this.bidi,
														eastAsia != null ? eastAsia : this.eastAsia);
	}

	public Locale getLatin()			{ return latin; }
	public Locale getBidi()				{ return bidi; }
	public Locale getEastAsia()		{ return eastAsia; }
	/** Return the language tag for this locale (language upper case if there is no country). */
	public static String toLangTag(Locale locale)
	{
		String ctry = locale.getCountry();

		// With no country only the language is returned, upper cased, e.g. "EN"; otherwise
		// "en-US". A null locale throws.
		if (ctry == null || ctry.length() == 0)
			return locale.getLanguage().toUpperCase();

		return locale.getLanguage().toLowerCase() + "-" + ctry.toUpperCase();
	}

	public boolean isSpecified()
	{
		return latin != null || bidi != null || eastAsia != null;
	}

	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LangProperty that = (LangProperty) o;

		if (latin != null ? !latin.equals(that.latin) : that.latin != null) return false;
		if (bidi != null ? !bidi.equals(that.bidi) : that.bidi != null) return false;
		if (eastAsia != null ? !eastAsia.equals(that.eastAsia) : that.eastAsia != null) return false;

		return true;
	}

	public int hashCode()
	{
		int result;
		result = (latin != null ? latin.hashCode() : 0);
		result = 31 * result + (bidi != null ? bidi.hashCode() : 0);
		result = 31 * result + (eastAsia != null ? eastAsia.hashCode() : 0);
		return result;
	}

	public String toString()
	{
		return "LangProperty{" +
				"latin=" + latin +
				", bidi=" + bidi +
				", eastAsia=" + eastAsia +
				'}';
	}
}
