package net.evsavo.util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.xmlreport.EvsavoReports;

/**
 * Locale helpers: locales from text and Windows language ids (LCID), charset names from Windows
 * code pages, and the text direction and font region (ascii, hAnsi, complex script, East Asian)
 * of characters.
 */
public class LocaleParser {

	/** The font regions, as ElementChar / FontProperty number them. */
	private static final int REGION_ASCII = 0;
	private static final int REGION_HANSI = 1;
	private static final int REGION_CS = 2;
	private static final int REGION_EAST_ASIA = 3;

	/** Windows language ids (LCID) of the common locales, by language tag. */
	private static final Map<String, Integer> lcids = new HashMap<>();
	private static final Map<Integer, Locale> lcidLocales = new HashMap<>();

	/**
	 * Both maps are filled together, so every id in lcids has a locale in lcidLocales, which
	 * getCode's fallback loop relies on. A repeated id would replace the earlier locale.
	 */
	private static void addLcid(String tag, int lcid) {
		lcids.put(tag, lcid);
		lcidLocales.put(lcid, Locale.forLanguageTag(tag));
	}

	static {
		addLcid("ar-SA", 0x0401); addLcid("bg-BG", 0x0402); addLcid("ca-ES", 0x0403); addLcid("zh-TW", 0x0404);
		addLcid("cs-CZ", 0x0405); addLcid("da-DK", 0x0406); addLcid("de-DE", 0x0407); addLcid("el-GR", 0x0408);
		addLcid("en-US", 0x0409); addLcid("es-ES", 0x0c0a); addLcid("fi-FI", 0x040b); addLcid("fr-FR", 0x040c);
		addLcid("he-IL", 0x040d); addLcid("hu-HU", 0x040e); addLcid("is-IS", 0x040f); addLcid("it-IT", 0x0410);
		addLcid("ja-JP", 0x0411); addLcid("ko-KR", 0x0412); addLcid("nl-NL", 0x0413); addLcid("nb-NO", 0x0414);
		addLcid("pl-PL", 0x0415); addLcid("pt-BR", 0x0416); addLcid("ro-RO", 0x0418); addLcid("ru-RU", 0x0419);
		addLcid("hr-HR", 0x041a); addLcid("sk-SK", 0x041b); addLcid("sq-AL", 0x041c); addLcid("sv-SE", 0x041d);
		addLcid("th-TH", 0x041e); addLcid("tr-TR", 0x041f); addLcid("ur-PK", 0x0420); addLcid("id-ID", 0x0421);
		addLcid("uk-UA", 0x0422); addLcid("be-BY", 0x0423); addLcid("sl-SI", 0x0424); addLcid("et-EE", 0x0425);
		addLcid("lv-LV", 0x0426); addLcid("lt-LT", 0x0427); addLcid("fa-IR", 0x0429); addLcid("vi-VN", 0x042a);
		addLcid("hi-IN", 0x0439); addLcid("ms-MY", 0x043e); addLcid("zh-CN", 0x0804); addLcid("de-CH", 0x0807);
		addLcid("en-GB", 0x0809); addLcid("es-MX", 0x080a); addLcid("fr-BE", 0x080c); addLcid("it-CH", 0x0810);
		addLcid("nl-BE", 0x0813); addLcid("pt-PT", 0x0816); addLcid("sr-Latn-RS", 0x081a); addLcid("sv-FI", 0x081d);
		addLcid("zh-HK", 0x0c04); addLcid("de-AT", 0x0c07); addLcid("en-AU", 0x0c09); addLcid("fr-CA", 0x0c0c);
		addLcid("zh-SG", 0x1004); addLcid("en-CA", 0x1009); addLcid("fr-CH", 0x100c); addLcid("en-NZ", 0x1409);
		addLcid("en-IE", 0x1809); addLcid("en-ZA", 0x1c09); addLcid("en-IN", 0x4009);
	}

	/**
	 * A locale from text: a language tag (en-US) or the JDK form (en_US).
	 * @param text the locale text
	 * @return the locale, or null for empty text.
	 */
	public static Locale toLocale(String text) {
		// The text is trimmed before loading, and null is passed on as null.
		return EvsavoReports.loadLocale(text == null ? null : text.trim());
	}

	/**
	 * @param locale the locale
	 * @return the Windows language id of the locale (of its language when the country is not
	 *         known); en-US (0x0409) if the language is not known.
	 */
	public static int getCode(Locale locale) {
		if (locale == null)
			return 0x0409;
		// An exact tag match wins; for example, de-CH gives 0x0807.
		Integer code = lcids.get(locale.toLanguageTag());
		if (code != null)
			return code;
		// Otherwise the smallest id whose locale has the same language is used, so the result does
		// not depend on HashMap order. For example, fr-LU gives 0x040c (fr-FR is the smallest of
		// 0x040c, 0x080c, 0x0c0c and 0x100c), and a bare zh gives 0x0404 rather than 0x0804.
		for (Map.Entry<String, Integer> entry : lcids.entrySet()) {
			if (lcidLocales.get(entry.getValue()).getLanguage().equals(locale.getLanguage())
					&& (code == null || entry.getValue() < code))
				code = entry.getValue();
		}
		return code != null ? code : 0x0409;
	}

	/**
	 * @param code a Windows language id
	 * @return its locale; the default locale if the id is not known.
	 */
	public static Locale getLocale(int code) {
		Locale locale = lcidLocales.get(code);
		// Unlike getCode, an unknown id falls back to the JVM default locale, not en-US.
		return locale != null ? locale : Locale.getDefault();
	}

	/**
	 * @param codePage a Windows code page (1252, 65001, ...)
	 * @return the Java charset name for it; windows-1252 when not known.
	 */
	public static String charsetName(int codePage) {
		String name;
		switch (codePage) {
			case 65001: name = "utf-8"; break;
			case 1200: name = "utf-16le"; break;
			case 1201: name = "utf-16be"; break;
			case 20127: name = "us-ascii"; break;
			case 932: name = "Shift_JIS"; break;
			case 936: name = "GBK"; break;
			case 949: name = "x-windows-949"; break;
			case 950: name = "Big5"; break;
			case 874: name = "x-windows-874"; break;
			default:
				// 1250 to 1258 map to windows-125x. 28591 to 28605 map to iso-8859-N, so 28595
				// gives iso-8859-5. Any other page gets the Cp prefix, so 437 gives Cp437.
				if (codePage >= 1250 && codePage <= 1258)
					name = "windows-" + codePage;
				else if (codePage >= 28591 && codePage <= 28605)
					name = "iso-8859-" + (codePage - 28590);
				else
					name = "Cp" + codePage;
		}
		// A name that is unsupported, or that Charset rejects as illegal
		// (IllegalCharsetNameException is an IllegalArgumentException), ends in windows-1252.
		try {
			if (Charset.isSupported(name))
				return name;
		} catch (IllegalArgumentException ex) {
			// not a legal charset name
		}
		return "windows-1252";
	}

	/**
	 * @param locale the locale (null for the default locale)
	 * @return the name of the Windows (ANSI) charset used for the locale's language.
	 */
	public static String fromLocale(Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		int codePage;
		switch (lang) {
			case "ja": codePage = 932; break;
			// Taiwan, Hong Kong and Macau get Big5 (950); every other Chinese locale gets GBK
			// (936).
			case "zh": codePage = ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) ? 950 : 936; break;
			case "ko": codePage = 949; break;
			case "th": codePage = 874; break;
			case "ru": case "uk": case "bg": case "be": case "mk": case "sr": codePage = 1251; break;
			case "pl": case "cs": case "sk": case "hu": case "sl": case "hr": case "ro": case "sq": codePage = 1250; break;
			case "el": codePage = 1253; break;
			case "tr": case "az": codePage = 1254; break;
			// iw is the older Hebrew code that Locale may report.
			case "he": case "iw": codePage = 1255; break;
			case "ar": case "fa": case "ur": codePage = 1256; break;
			case "et": case "lv": case "lt": codePage = 1257; break;
			case "vi": codePage = 1258; break;
			default: codePage = 1252;
		}
		// Going through charsetName means a code page this JVM lacks still yields windows-1252.
		return charsetName(codePage);
	}

	/**
	 * @param text the text
	 * @return false if the first character with a strong direction is right to left.
	 */
	public static boolean detectLtr(String text) {
		// Null text, like text with no strong character, counts as left to right.
		if (text == null)
			return true;
		for (int ind = 0; ind < text.length(); ind++) {
			switch (Character.getDirectionality(text.charAt(ind))) {
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
					return false;
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
					return true;
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * The font region of a run of text: complex script if any character needs it (or the run is
	 * right to left), else East Asian if any character is, else ascii.
	 * @param text the text
	 * @param ltr the direction of the run
	 * @param font the font of the run (may be null)
	 * @param asciiFont the ascii font name (may be empty)
	 * @param eastAsiaFont the East Asian font name (may be empty)
	 * @return the region (0 ascii, 2 complex script, 3 East Asian)
	 */
	public static int detectRegion(String text, boolean ltr, Object font, String asciiFont, String eastAsiaFont) {
		// A right to left run is complex script whatever its characters.
		if (!ltr)
			return REGION_CS;
		int region = REGION_ASCII;
		if (text == null)
			return region;
		for (int ind = 0; ind < text.length(); ind++) {
			int chRegion = charRegion(text.charAt(ind));
			// One complex script character decides the run. East Asian only outranks ascii and
			// hAnsi, and hAnsi characters leave the result ascii, so this never returns 1.
			if (chRegion == REGION_CS)
				return REGION_CS;
			if (chRegion == REGION_EAST_ASIA)
				region = REGION_EAST_ASIA;
		}
		return region;
	}

	/**
	 * The font region of one character.
	 * @param ch the character
	 * @param fontLtr the direction of the font
	 * @param ltr the direction of the text
	 * @param langId the language id of the text
	 * @return the region (0 ascii, 1 hAnsi, 2 complex script, 3 East Asian)
	 */
	public static int getRegion(char ch, boolean fontLtr, boolean ltr, int langId) {
		return regionOf(ch, ltr);
	}

	/**
	 * The font region of one character.
	 * @param ch the character
	 * @param fontName the font of the text
	 * @param ltr the direction of the text
	 * @param locale the language of the text
	 * @return the region (0 ascii, 1 hAnsi, 2 complex script, 3 East Asian)
	 */
	public static int getCharRegion(char ch, String fontName, boolean ltr, Locale locale) {
		return regionOf(ch, ltr);
	}

	private static int regionOf(char ch, boolean ltr) {
		int region = charRegion(ch);
		// in right to left text the characters without a script of their own take the complex
		// script font.
		if (!ltr && region != REGION_EAST_ASIA && !Character.isLetter(ch))
			return REGION_CS;
		return region;
	}

	private static int charRegion(char ch) {
		// Below 0x80 is ascii. The complex script ranges are tested before the East Asian ones,
		// and every other character is hAnsi.
		if (ch < 0x80)
			return REGION_ASCII;
		if ((ch >= 0x0590 && ch <= 0x08FF) || (ch >= 0x0900 && ch <= 0x0DFF) || (ch >= 0x0E00 && ch <= 0x0EFF)
				|| (ch >= 0xFB1D && ch <= 0xFDFF) || (ch >= 0xFE70 && ch <= 0xFEFF))
			return REGION_CS;
		// These ranges include Hangul syllables and the fullwidth forms (0xFF00 to 0xFFEF).
		// Surrogate halves from 0xD800 fall through to hAnsi.
		if ((ch >= 0x1100 && ch <= 0x11FF) || (ch >= 0x2E80 && ch <= 0x9FFF) || (ch >= 0xA000 && ch <= 0xA4CF)
				|| (ch >= 0xAC00 && ch <= 0xD7AF) || (ch >= 0xF900 && ch <= 0xFAFF) || (ch >= 0xFE30 && ch <= 0xFE4F)
				|| (ch >= 0xFF00 && ch <= 0xFFEF))
			return REGION_EAST_ASIA;
		return REGION_HANSI;
	}
}
