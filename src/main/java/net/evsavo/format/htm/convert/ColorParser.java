/*
 * Turns CSS color text into java.awt.Color values. parseColor trims the input and tries the
 * named-color table first. It then lowercases the text and looks for an rgb(r, g, b) form, which
 * it hands to parseRgbColor, and then for a whole-string hex form, which it hands to
 * parseHexColor. Input that none of these accept is logged and yields black, while "Transparent"
 * yields null. The named-color table is filled once in the static initializer and only read
 * afterwards; findNamedColor reads it directly.
 */
package net.evsavo.format.htm.convert;

import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.Log;

/**
 * Class ColorParser provides a table of named colors and static
 * methods to return colors from color names, rgb(r, g, b) values or
 * hex values in the form of #RGB, #RRGGBB or #RRGGBBAA.
 */
public class ColorParser {

    /**
     * Keys compare with String.CASE_INSENSITIVE_ORDER, so "aliceblue", "ALICEBLUE" and "AliceBlue"
     * all find the same entry, and putting a key that differs only in case would replace the
     * earlier entry. The map accepts a null value, which the "Transparent" entry uses. get then
     * returns null both for that entry and for unknown names, so callers that must tell them apart
     * use containsKey.
     */
    private static Map<String, Color> NAMED_COLORS = new TreeMap<String, Color>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Receives the error messages parseColor writes before falling back to black.
	 */
	private static Log log = Log.getLogger(ColorParser.class);

	/**
	 * Groups two to four capture up to three digits each, with optional whitespace around the
	 * numbers and commas; the 0–255 range is not checked here but by the Color constructor. The
	 * literal "rgb" is lowercase only, which is why parseColor lowercases its input first. The
	 * pattern is unanchored, so find() can locate it inside longer text.
	 */
	private static String RGB_PATTERN = "(rgb)\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)";
	/**
	 * Anchored at both ends, so the whole trimmed value must be the hex form: '#' followed by
	 * eight, six or three hex digits in either case.
	 */
	private static String HEX_PATTERN = "^#([A-Fa-f0-9]{8}||[A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

    static {
        // Each entry is built with the three-argument Color constructor, so every named color is
        // fully opaque; the components are red, green and blue in 0–255.
        NAMED_COLORS.put("AliceBlue", new Color(240, 248, 255));
        NAMED_COLORS.put("AntiqueWhite", new Color(250, 235, 215));
        NAMED_COLORS.put("Aqua", new Color(0, 255, 255));
        NAMED_COLORS.put("Aquamarine", new Color(127, 255, 212));
        NAMED_COLORS.put("Azure", new Color(240, 255, 255));
        NAMED_COLORS.put("Beige", new Color(245, 245, 220));
        NAMED_COLORS.put("Bisque", new Color(255, 228, 196));
        NAMED_COLORS.put("Black", new Color(0, 0, 0));
        NAMED_COLORS.put("BlanchedAlmond", new Color(255, 235, 205));
        NAMED_COLORS.put("Blue", new Color(0, 0, 255));
        NAMED_COLORS.put("BlueViolet", new Color(138, 43, 226));
        NAMED_COLORS.put("Brown", new Color(165, 42, 42));
        NAMED_COLORS.put("BurlyWood", new Color(222, 184, 135));
        NAMED_COLORS.put("CadetBlue", new Color(95, 158, 160));
        NAMED_COLORS.put("Chartreuse", new Color(127, 255, 0));
        NAMED_COLORS.put("Chocolate", new Color(210, 105, 30));
        NAMED_COLORS.put("Coral", new Color(255, 127, 80));
        NAMED_COLORS.put("CornflowerBlue", new Color(100, 149, 237));
        NAMED_COLORS.put("Cornsilk", new Color(255, 248, 220));
        NAMED_COLORS.put("Crimson", new Color(220, 20, 60));
        NAMED_COLORS.put("Cyan", new Color(0, 255, 255));
        NAMED_COLORS.put("DarkBlue", new Color(0, 0, 139));
        NAMED_COLORS.put("DarkCyan", new Color(0, 139, 139));
        NAMED_COLORS.put("DarkGoldenRod", new Color(184, 134, 11));
        NAMED_COLORS.put("DarkGray", new Color(169, 169, 169));
        // Gray and grey spellings are stored as separate keys with equal values, as are aliases
        // such as Aqua and Cyan.
        NAMED_COLORS.put("DarkGrey", new Color(169, 169, 169));
        NAMED_COLORS.put("DarkGreen", new Color(0, 100, 0));
        NAMED_COLORS.put("DarkKhaki", new Color(180, 183, 107));
        NAMED_COLORS.put("DarkMagenta", new Color(139, 0, 139));
        NAMED_COLORS.put("DarkOliveGreen", new Color(85, 107, 47));
        NAMED_COLORS.put("DarkOrange", new Color(255, 140, 0));
        NAMED_COLORS.put("DarkOrchid", new Color(153, 50, 204));
        NAMED_COLORS.put("DarkRed", new Color(139, 0, 0));
        NAMED_COLORS.put("DarkSalmon", new Color(233, 150, 122));
        NAMED_COLORS.put("DarkSeaGreen", new Color(143, 188, 143));
        // The mixed casing of this key has no effect on lookups because of the case-insensitive
        // comparator.
        NAMED_COLORS.put("DarkSlateblue", new Color(72, 61, 139));
        NAMED_COLORS.put("DarkSlateGray", new Color(47, 79, 79));
        NAMED_COLORS.put("DarkSlateGrey", new Color(47, 79, 79));
        NAMED_COLORS.put("DarkTurquoise", new Color(0, 206, 209));
        NAMED_COLORS.put("DarkViolet", new Color(148, 0, 211));
        NAMED_COLORS.put("DeepPink", new Color(255, 20, 147));
        NAMED_COLORS.put("DeepSkyBlue", new Color(0, 191, 255));
        NAMED_COLORS.put("DimGray", new Color(105, 105, 105));
        NAMED_COLORS.put("DimGrey", new Color(105, 105, 105));
        NAMED_COLORS.put("DodgerBlue", new Color(30, 144, 255));
        NAMED_COLORS.put("FireBrick", new Color(178, 34, 34));
        NAMED_COLORS.put("FloralWhite", new Color(255, 250, 240));
        NAMED_COLORS.put("ForestGreen", new Color(34, 139, 34));
        NAMED_COLORS.put("Fuchsia", new Color(255, 0, 255));
        NAMED_COLORS.put("Gainsboro", new Color(220, 220, 220));
        NAMED_COLORS.put("GhostWhite", new Color(248, 248, 255));
        NAMED_COLORS.put("Gold", new Color(255, 215, 0));
        NAMED_COLORS.put("GoldenRod", new Color(218, 165, 32));
        NAMED_COLORS.put("Gray", new Color(128, 128, 128));
        NAMED_COLORS.put("Grey", new Color(128, 128, 128));
        NAMED_COLORS.put("Green", new Color(0, 128, 0));
        NAMED_COLORS.put("GreenYellow", new Color(173, 255, 47));
        NAMED_COLORS.put("HoneyDew", new Color(240, 255, 240));
        NAMED_COLORS.put("HotPink", new Color(255, 105, 180));
        NAMED_COLORS.put("IndianRed", new Color(205, 92, 92));
        NAMED_COLORS.put("Indigo", new Color(75, 0, 130));
        NAMED_COLORS.put("Ivory", new Color(255, 255, 240));
        NAMED_COLORS.put("Khaki", new Color(240, 230, 140));
        NAMED_COLORS.put("Lavender", new Color(230, 230, 250));
        NAMED_COLORS.put("LavenderBlush", new Color(255, 240, 245));
        NAMED_COLORS.put("LawnGreen", new Color(124, 252, 0));
        NAMED_COLORS.put("LemonChiffon", new Color(255, 250, 205));
        NAMED_COLORS.put("LightBlue", new Color(173, 216, 230));
        NAMED_COLORS.put("LightCoral", new Color(240, 128, 128));
        NAMED_COLORS.put("LightCyan", new Color(224, 255, 255));
        NAMED_COLORS.put("LightGoldenRodYellow", new Color(250, 250, 210));
        NAMED_COLORS.put("LightGray", new Color(211, 211, 211));
        NAMED_COLORS.put("LightGrey", new Color(211, 211, 211));
        NAMED_COLORS.put("LightGreen", new Color(144, 238, 144));
        NAMED_COLORS.put("LightPink", new Color(255, 182, 193));
        NAMED_COLORS.put("LightSalmon", new Color(255, 160, 122));
        NAMED_COLORS.put("LightSeaGreen", new Color(32, 178, 170));
        NAMED_COLORS.put("LightSkyBlue", new Color(135, 206, 250));
        NAMED_COLORS.put("LightSlateGray", new Color(119, 136, 153));
        NAMED_COLORS.put("LightSlateGrey", new Color(119, 136, 153));
        NAMED_COLORS.put("LightSteelBlue", new Color(176, 196, 222));
        NAMED_COLORS.put("LightYellow", new Color(255, 255, 224));
        NAMED_COLORS.put("Lime", new Color(0, 255, 0));
        NAMED_COLORS.put("LimeGreen", new Color(50, 205, 50));
        NAMED_COLORS.put("Linen", new Color(250, 240, 230));
        NAMED_COLORS.put("Magenta", new Color(255, 0, 255));
        NAMED_COLORS.put("Maroon", new Color(128, 0, 0));
        NAMED_COLORS.put("MediumAquaMarine", new Color(102, 205, 170));
        NAMED_COLORS.put("MediumBlue", new Color(0, 0, 205));
        NAMED_COLORS.put("MediumOrchid", new Color(186, 85, 211));
        NAMED_COLORS.put("MediumPurple", new Color(147, 112, 219));
        NAMED_COLORS.put("MediumSeaGreen", new Color(60, 179, 113));
        NAMED_COLORS.put("MediumSlateBlue", new Color(123, 104, 238));
        NAMED_COLORS.put("MediumSpringGreen", new Color(0, 250, 154));
        NAMED_COLORS.put("MediumTurquoise", new Color(72, 209, 204));
        NAMED_COLORS.put("MediumVioletRed", new Color(199, 21, 133));
        NAMED_COLORS.put("MidnightBlue", new Color(25, 25, 112));
        NAMED_COLORS.put("MintCream", new Color(245, 255, 250));
        NAMED_COLORS.put("MistyRose", new Color(255, 228, 225));
        NAMED_COLORS.put("Moccasin", new Color(255, 228, 181));
        NAMED_COLORS.put("NavajoWhite", new Color(255, 222, 173));
        NAMED_COLORS.put("Navy", new Color(0, 0, 128));
        NAMED_COLORS.put("OldLace", new Color(253, 245, 230));
        NAMED_COLORS.put("Olive", new Color(128, 128, 0));
        NAMED_COLORS.put("OliveDrab", new Color(107, 142, 35));
        NAMED_COLORS.put("Orange", new Color(255, 165, 0));
        NAMED_COLORS.put("OrangeRed", new Color(255, 69, 0));
        NAMED_COLORS.put("Orchid", new Color(218, 112, 214));
        NAMED_COLORS.put("PaleGoldenRod", new Color(238, 232, 170));
        NAMED_COLORS.put("PaleGreen", new Color(152, 251, 152));
        NAMED_COLORS.put("PaleTurquoise", new Color(175, 238, 238));
        NAMED_COLORS.put("PaleVioletRed", new Color(219, 112, 147));
        NAMED_COLORS.put("PapayaWhip", new Color(255, 239, 213));
        NAMED_COLORS.put("PeachPuff", new Color(255, 218, 185));
        NAMED_COLORS.put("Peru", new Color(205, 133, 63));
        NAMED_COLORS.put("Pink", new Color(255, 192, 203));
        NAMED_COLORS.put("Plum", new Color(221, 160, 221));
        NAMED_COLORS.put("PowderBlue", new Color(176, 224, 230));
        NAMED_COLORS.put("Purple", new Color(128, 0, 128));
        NAMED_COLORS.put("RebeccaPurple", new Color(102, 51, 153));
        NAMED_COLORS.put("Red", new Color(255, 0, 0));
        NAMED_COLORS.put("RosyBrown", new Color(188, 143, 143));
        NAMED_COLORS.put("RoyalBlue", new Color(65, 105, 255));
        NAMED_COLORS.put("SaddleBrown", new Color(139, 69, 19));
        NAMED_COLORS.put("Salmon", new Color(240, 128, 114));
        NAMED_COLORS.put("SandyBrown", new Color(244, 164, 96));
        NAMED_COLORS.put("SeaGreen", new Color(46, 139, 87));
        NAMED_COLORS.put("SeaShell", new Color(255, 245, 238));
        NAMED_COLORS.put("Sienna", new Color(160, 82, 45));
        NAMED_COLORS.put("Silver", new Color(192, 192, 192));
        NAMED_COLORS.put("SkyBlue", new Color(135, 206, 235));
        NAMED_COLORS.put("SlateBlue", new Color(106, 90, 205));
        NAMED_COLORS.put("SlateGray", new Color(112, 128, 144));
        NAMED_COLORS.put("SlateGrey", new Color(112, 128, 144));
        NAMED_COLORS.put("Snow", new Color(255, 250, 250));
        NAMED_COLORS.put("SpringGreen", new Color(0, 255, 127));
        NAMED_COLORS.put("SteelBlue", new Color(70, 130, 180));
        NAMED_COLORS.put("Tan", new Color(210, 180, 140));
        NAMED_COLORS.put("Teal", new Color(0, 128, 128));
        NAMED_COLORS.put("Thistle", new Color(216, 191, 216));
        NAMED_COLORS.put("Tomato", new Color(255, 99, 71));
        NAMED_COLORS.put("Turquoise", new Color(64, 224, 208));
        NAMED_COLORS.put("Violet", new Color(238, 130, 238));
        NAMED_COLORS.put("Wheat", new Color(245, 222, 179));
        NAMED_COLORS.put("White", new Color(255, 255, 255));
        NAMED_COLORS.put("WhiteSmoke", new Color(245, 245, 245));
        NAMED_COLORS.put("Yellow", new Color(255, 255, 0));
        NAMED_COLORS.put("YellowGreen", new Color(154, 205, 50));

        // Transparent maps to no color.
        NAMED_COLORS.put("Transparent", null);
    }


	/**
	 * Looks the value up in the table of named colors, ignoring case and surrounding spaces.
	 * @return the named Color, null if the value is not a color name (or is "Transparent")
	 */
	public static Color findNamedColor(String colorName) {
		// Trimming makes " Navy " match, and a null name throws NullPointerException from trim.
		// Unlike parseColor, this does not try rgb or hex forms.
		return NAMED_COLORS.get(colorName.trim());
	}

	/**
	 * Parse a color given by name, as rgb(r, g, b) or as a hex value starting with "#".
	 * @param colorAttr - the color value to be parsed
	 * @return the Color found (null for "Transparent"), black if the value could not be parsed
	 */
	public static Color parseColor(String colorAttr) {

		// A null argument throws NullPointerException here. Trimming lets padded values such as "
		// red " match the table and the anchored hex pattern.
		colorAttr = colorAttr.trim();
		// Uses containsKey rather than a null check on get, so "Transparent" returns its null
		// entry instead of falling through to the black fallback at the end.
		if (NAMED_COLORS.containsKey(colorAttr))
			return NAMED_COLORS.get(colorAttr);

        // Lowercasing is needed for RGB_PATTERN, which only matches a lowercase "rgb";
        // "RGB(1,2,3)" becomes "rgb(1,2,3)" and matches.
        colorAttr = colorAttr.toLowerCase();

		Pattern pattern = Pattern.compile(RGB_PATTERN);
        Matcher matcher = pattern.matcher(colorAttr);
        if (matcher.find()) {
            try {
                // group() is only the matched rgb(...) text, so anything around it is dropped
                // before parsing: "solid rgb(0, 0, 0) 1px" is parsed as "rgb(0, 0, 0)".
                return parseRgbColor(matcher.group());
            } catch (IllegalArgumentException e) {
                // Catches both the NumberFormatException from parsing a component and the
                // IllegalArgumentException that Color throws for a component above 255; "rgb(300,
                // 0, 0)" is logged and gives black.
                log.error("Failed to parse css color: " + colorAttr);
                return Color.BLACK;
            }
        }

        pattern = Pattern.compile(HEX_PATTERN);
        matcher = pattern.matcher(colorAttr);
        if (matcher.find()) {
            // The whole value, '#' included, is passed on; parseHexColor strips the '#' and picks
            // the form from the remaining length.
            return parseHexColor(colorAttr);
        }

        // Anything that is not a name, not rgb(...) and not a whole hex value, such as "hsl(0, 0%,
        // 0%)", is logged and gives black.
        log.error("Failed to parse css color: " + colorAttr);
        return Color.BLACK;

	}


	/**
	 * Parses an rgb(r, g, b) string into an opaque Color, and returns null when "rgb(" is absent
	 * or there are not exactly three comma-separated parts. Unlike parseColor, it does not catch
	 * parse or range failures, so those exceptions reach the caller.
	 */
	public static Color parseRgbColor(String htmlRgb) {
		if (!htmlRgb.toLowerCase().contains("rgb(")) {
			return null;
		}

		// Both replacements remove every occurrence, so "rgb(10, 20, 30)" leaves "10, 20, 30".
		htmlRgb = htmlRgb.replace("rgb(", "");
		htmlRgb = htmlRgb.replace(")", "");
		String[] values = htmlRgb.split(",");

		// With one or two components, as in "rgb(1, 2)", the split gives fewer than three parts
		// and the result is null.
		if (values.length != 3) {
			return null;
		}

		// Integer.valueOf throws NumberFormatException for a non-numeric part such as "x"; it is
		// not caught here.
		Integer r = Integer.valueOf(values[0].trim());
		Integer g = Integer.valueOf(values[1].trim());
		Integer b = Integer.valueOf(values[2].trim());


		// Color rejects any component outside 0–255 with IllegalArgumentException.
		return new Color(r, g, b);
	}

	/**
	 * Returns a Color for three, six or eight hex digits, with or without '#', and null for any
	 * other length or for non-hex characters.
	 */
	public static Color parseHexColor(String hex) {
		hex = hex.replace("#", "");
		try {
			switch (hex.length()) {
				case 3:
					String first = hex.substring(0, 1);
					String second = hex.substring(1, 2);
					String third = hex.substring(2, 3);

					// Each digit is doubled as in CSS shorthand: "fa0" becomes "ffaa00", giving
					// Color(255, 170, 0).
					String sixDigitColor = first + first + second + second + third + third;
					return new Color(Integer.valueOf(sixDigitColor.substring(0, 2), 16),
						Integer.valueOf(sixDigitColor.substring(2, 4), 16),
						Integer.valueOf(sixDigitColor.substring(4, 6), 16));
				case 6:
					// Consecutive pairs are red, green and blue: "1e90ff" gives Color(30, 144,
					// 255).
					return new Color(Integer.valueOf(hex.substring(0, 2), 16),
						Integer.valueOf(hex.substring(2, 4), 16),
						Integer.valueOf(hex.substring(4, 6), 16));
				case 8:
					// The fourth pair is alpha, passed to the four-argument constructor:
					// "ff000080" gives red with alpha 128.
					return new Color(Integer.valueOf(hex.substring(0, 2), 16),
						Integer.valueOf(hex.substring(2, 4), 16),
						Integer.valueOf(hex.substring(4, 6), 16),
						Integer.valueOf(hex.substring(6, 8), 16));
				default:
					// Other lengths, such as four or five digits, are not a supported form.
					return null;
			}
		} catch (NumberFormatException e) {
			// A non-hex character, as in "#zz0000", fails Integer.valueOf with radix 16 and gives
			// null instead of an exception.
			return null;
		}
	}
}
