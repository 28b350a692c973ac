package net.evsavo.format.htm.convert;

import java.util.Hashtable;
import java.util.Map;

import net.evsavo.env.DebugException2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.number.NumberUtils;

/**
 * Bundles methods for parsing css size values: keyword, point, pixel,
 * plain numeric and percent sizes.
 */
class CssValueParser {

	/**
	 * Message shared by every size parse failure in this class, including the final case in
	 * parseSize.
	 */
	public final static String INVALID_SIZE_MESSAGE = "An invalid size attribute was encountered.";
	private final static Map<String, Integer> FONT_SIZES = new Hashtable<String, Integer>();

	static {
		// Keyword sizes use the same units parsePtSize returns (points doubled). "1" is 12 (6pt),
		// "3" is 20 (10pt), and each step adds 2pt.
		FONT_SIZES.put("1", 12);
		FONT_SIZES.put("2", 16);
		FONT_SIZES.put("3", 20);
		FONT_SIZES.put("4", 24);
		FONT_SIZES.put("5", 28);
		FONT_SIZES.put("6", 32);
		FONT_SIZES.put("7", 36);
	}


	/**
	 * Return true if the size attribute is one of the HTML keyword sizes
	 * <pre>
	 * <font size="1">
	 * <font size="2">
	 * <font size="3">
	 * <font size="4">
	 * <font size="5">
	 * <font size="6">
	 * <font size="7">
	 * </pre>
	 *
	 * @param size the size attribute, e.g. "2"
	 * @return true if it is a keyword size, false otherwise
	 */
	public static boolean isKeywordSize (String size) {
		// Null or blank is not a keyword. Surrounding spaces are ignored, so " 3 " qualifies, and
		// only "1" to "7" match.
		if (size == null || size.trim().length() < 1)
			return false;

		return FONT_SIZES.containsKey(size.trim());

	}

	/**
	 * Get the font size in twips for the keyword value encountered.
	 *
	 * @param size the value, e.g. "2"
	 * @return the size in twips, e.g. 16
	 * @throws TemplateParseException if the size is not a keyword size.
	 */
	public static int getKeywordSize(String size) throws TemplateParseException {
		// Checking first also protects the unboxing below, which would throw NullPointerException
		// for a missing key.
		if (!CssValueParser.isKeywordSize(size))
			throw new TemplateParseException(INVALID_SIZE_MESSAGE, 2);

		return FONT_SIZES.get(size.trim().toLowerCase());
	}

	/**
	 * Return true if the size attribute is in points, e.g. "12pt".
	 *
	 * @param strPtSize the size attribute, e.g. "12pt"
	 * @return true if it is a point size, false otherwise
	 */
	public static boolean isPtSize(String strPtSize) {
		// Fewer than 3 characters cannot hold a digit plus "pt". Case is ignored, so "12PT"
		// qualifies.
		if (strPtSize == null || strPtSize.trim().length() < 3)
			return false;

		strPtSize = strPtSize.trim().toLowerCase();
		// lastIndexOf makes the number everything before the final "pt".
		int indUnit = strPtSize.lastIndexOf("pt");
		if (indUnit == -1)
			return false;

		String numPart = strPtSize.substring(0, indUnit).trim();

		if (!NumberUtils.isNumeric(numPart))
			return false;

		return true;
	}

	/**
	 * Parse the point size of a "pt" value.
	 *
	 * @param strPts "12pt"
	 * @return the size in 1/144th inch
	 */
	public static double parsePtSize (String strPts) throws TemplateParseException {

		if (!isPtSize(strPts))
			throw new TemplateParseException(INVALID_SIZE_MESSAGE, 2);

		strPts = strPts.trim().toLowerCase();
		int indUnit = strPts.lastIndexOf("pt");
		String numPart = strPts.substring(0, indUnit).trim();

		double szPts = new Double(numPart);

		// "12pt" gives 24 and "12.5pt" gives 25.0.
		return szPts * 2; // points to 1/144th inch
	}

	/**
	 * Return the size as a number in points, i.e. not specifically qualified
	 * as "pt".
	 * @param strPts e.g. "12"
	 * @return the size in 1/144th inch
	 */
	public static double parseNumericSize (String strPts) throws TemplateParseException {

		if (!NumberUtils.isNumeric(strPts))
			throw new TemplateParseException (INVALID_SIZE_MESSAGE, 2);

		// The fraction is dropped before doubling, so "12.7" gives 24, not 25.4.
		double szPts = new Double(strPts).intValue();

		return szPts * 2; // points to 1/144th inch
	}



	/**
	 * Return true if the string passed in represents a size specified in
	 * pixels, as "12px" (case is not important).
	 *
	 * @param strPxSize e.g "12px"
	 * @return true if the size represents a pixel size, false otherwise
	 */
	public static boolean isPxSize (String strPxSize) {
		if (strPxSize == null || strPxSize.trim().length() < 3)
			return false;

		strPxSize = strPxSize.trim().toLowerCase();
		int indUnit = strPxSize.lastIndexOf("px");
		if (indUnit == -1)
			return false;

		String numPart = strPxSize.substring(0, indUnit).trim();

		if (!NumberUtils.isNumeric(numPart))
			return false;

		return true;
	}

	/**
	 * Parse the string passed in to return the size in 1/144th inch.
	 *
	 * @param strPx e.g "12px"
	 * @return the size in 1/144th inch
	 */
	public static double parsePxSize (String strPx) throws TemplateParseException {
		if (!isPxSize(strPx))
			throw new TemplateParseException(INVALID_SIZE_MESSAGE, 2);

		strPx = strPx.trim().toLowerCase();
		int indUnit = strPx.lastIndexOf("px");
		String numPart = strPx.substring(0, indUnit).trim();

		double szPx = new Double(numPart);

		// There are 96 pixels to 72 points, so "12px" is 9pt and is returned as 18.
		double szPts = szPx * (72f/96f); // pixels to points

		return szPts * 2; // points to 1/144th inch
	}

	/**
	 * Return true if the string represents a size specified as a percent,
	 * e.g. "50%".
	 *
	 * @param value the size value, e.g. "50%"
	 * @return true or false
	 */
	public static boolean isPercentSize (String value) {
		// The shortest accepted value is one digit plus "%", e.g. "5%".
		if (value == null || value.length() < 2)
			return false;

		if (!StringUtils.strContains(value, "%"))
			return false;

		value = value.trim();
		String numPart = value.substring(0, value.indexOf("%")).trim();

		return NumberUtils.isNumeric(numPart);

	}

	/**
	 * Parse the string representing a percent size value and return the
	 * actual value, e.g. return 50 for "50%"
	 *
	 * @param strPercent the percent value, e.g. "50%"
	 * @return the numeric value
	 */
	public static double parsePercentSize(String strPercent) throws TemplateParseException {
		if (!isPercentSize(strPercent))
			throw new TemplateParseException(INVALID_SIZE_MESSAGE, 2);

		String numPart = strPercent.substring(0, strPercent.indexOf("%")).trim();
		try {
			// Covers strings NumberUtils.isNumeric accepts but Double rejects, reporting them like
			// any other invalid size.
			return new Double (numPart);
		}
		catch (NumberFormatException ex) {
			DebugException2.breakIfDebug();
			throw new TemplateParseException(INVALID_SIZE_MESSAGE, 2);
		}
	}

	/**
	 * Parse any size value, returning a size in twips (1/144th of an inch).
	 *
	 * @param value a value like "12pt" or "12px"
	 * @return the size in 1/144th of an inch (twips)
	 */
	public static double parseSize (String value) throws TemplateParseException {
		// Order matters here. The keyword test runs before the plain numeric test, so "7" gives 36
		// as a keyword while "8" gives 16 as 8pt.
		if (isKeywordSize(value))
			return getKeywordSize(value);

		if (isPtSize(value))
			return parsePtSize(value);

		if (isPxSize(value))
			return parsePxSize(value);

		if (NumberUtils.isNumeric(value))
			return parseNumericSize(value);

		throw new TemplateParseException(INVALID_SIZE_MESSAGE, 2);

	}

}
