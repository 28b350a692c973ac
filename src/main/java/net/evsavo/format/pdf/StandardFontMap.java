/*
 * Maps the 14 standard PDF font names to the PostScript names of matching TrueType fonts,
 * returning any other name unchanged.
 */
package net.evsavo.format.pdf;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Log;

public class StandardFontMap {

	private static final Log log = Log.getLogger(StandardFontMap.class);
	
	/**
	 * Filled once during class initialization and only read afterward.
	 */
	private static final Map<String, String> standardFontNames = new HashMap<String, String>() {
		{
			put("Courier", "CourierNewPSMT");
			put("Courier-Bold", "CourierNewPS-BoldMT");
			put("Courier-Oblique", "CourierNewPS-ItalicMT");
			put("Courier-BoldOblique", "CourierNewPS-BoldItalicMT");

			put("Helvetica", "ArialMT");
			put("Helvetica-Bold", "Arial-BoldMT");
			put("Helvetica-Oblique", "Arial-ItalicMT");
			put("Helvetica-BoldOblique", "Arial-BoldItalicMT");

			put("Times-Roman", "TimesNewRomanPSMT");
			put("Times-Bold", "TimesNewRomanPS-BoldMT");
			put("Times-Italic", "TimesNewRomanPS-ItalicMT");
			put("Times-BoldItalic", "TimesNewRomanPS-BoldItalicMT");

			put("Symbol", "SymbolMT");
			put("ZapfDingbats", "ZapfDingbatsITC");
		}
	};
	
	/**
	 * Example: "Helvetica-Bold" returns "Arial-BoldMT", while "Arial" is not a key and comes back
	 * as "Arial". A null name is also not a key and is returned as null.
	 */
	public static String toPostscriptName(String fontName) {
		
		if (!standardFontNames.containsKey(fontName)) {
			return fontName;
		}
		
		String result = standardFontNames.get(fontName);
		
		return result;
	}
	
}
