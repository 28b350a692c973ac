package net.evsavo.format.htm.convert;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.util.number.NumberUtils;

/**
 * Represents an attribute in an HTML tag.  The attribute value is kept
 * without any parsing.
 */
public class HtmlTagAttribute {

	/**
	 * Foreground color.
	 */
	public static String COLOR = "color";
	/**
	 * Property names are lowercase, and isSupported compares against them exactly, so a name must
	 * use the same case to count.
	 */
	public static String FONT = "font";
	public static String FONT_FAMILY = "font-family";
	public static String FONT_FEATURE_SETTINGS = "font-feature-settings";
	public static String FONT_KERNING = "font-kerning";
	public static String FONT_SIZE = "font-size";
	public static String FONT_SIZE_ADJUST = "font-size-adjust";
	public static String FONT_STRETCH = "font-stretch";
	public static String FONT_STYLE = "font-style";
	public static String FONT_VARIANT = "font-variant";
	public static String FONT_VARIANT_CAPS = "font-variant-caps";
	public static String FONT_WEIGHT = "font-weight";
	public static String LETTER_SPACING = "letter-spacing";
	public static String LINE_HEIGHT = "line-height";
	public static String LIST_STYLE = "list-style";
	public static String LIST_STYLE_IMAGE = "list-style-image";
	public static String LIST_STYLE_POSITION = "list-style-position";
	public static String LIST_STYLE_TYPE = "list-style-type";
	public static String QUOTES = "quotes";
	public static String TAB_SIZE = "tab-size";
	public static String TEXT_ALIGN = "text-align";
	public static String TEXT_ALIGN_LAST = "text-align-last";
	public static String TEXT_INDENT = "text-indent";
	public static String TEXT_JUSTIFY = "text-justify";
	public static String TEXT_SHADOW = "text-shadow";
	public static String TEXT_TRANSFORM = "text-transform";
	public static String UNICODE_BIDI = "unicode-bidi";
	public static String VISIBILITY = "visibility";
	public static String WHITESPACE = "whitespace";
	public static String WORD_BREAK = "word-break";
	public static String WORD_SPACING = "word-spacing";
	public static String WORD_WRAP = "word-wrap";
	public static String WRITING_MODE = "writing-mode";

	/**
	 * Only names listed here count as supported CSS properties. A new constant has no effect until
	 * it is added here too.
	 */
	private final static List<String> KNOWN_PROPERTIES = new ArrayList<String>();
	static {
		// Filled once when the class loads. contains is an exact, case-sensitive match, so the
		// order of the list does not matter.
		KNOWN_PROPERTIES.add(COLOR);
		KNOWN_PROPERTIES.add(FONT);
		KNOWN_PROPERTIES.add(FONT_FAMILY);
		KNOWN_PROPERTIES.add(FONT_FEATURE_SETTINGS);
		KNOWN_PROPERTIES.add(FONT_KERNING);
		KNOWN_PROPERTIES.add(FONT_SIZE);
		KNOWN_PROPERTIES.add(FONT_SIZE_ADJUST);
		KNOWN_PROPERTIES.add(FONT_STRETCH);
		KNOWN_PROPERTIES.add(FONT_STYLE);
		KNOWN_PROPERTIES.add(FONT_VARIANT);
		KNOWN_PROPERTIES.add(FONT_VARIANT_CAPS);
		KNOWN_PROPERTIES.add(FONT_WEIGHT);
		KNOWN_PROPERTIES.add(LETTER_SPACING);
		KNOWN_PROPERTIES.add(LINE_HEIGHT);
		KNOWN_PROPERTIES.add(LIST_STYLE);
		KNOWN_PROPERTIES.add(LIST_STYLE_IMAGE);
		KNOWN_PROPERTIES.add(LIST_STYLE_POSITION);
		KNOWN_PROPERTIES.add(LIST_STYLE_TYPE);
		KNOWN_PROPERTIES.add(QUOTES);
		KNOWN_PROPERTIES.add(TAB_SIZE);
		KNOWN_PROPERTIES.add(TEXT_ALIGN);
		KNOWN_PROPERTIES.add(TEXT_ALIGN_LAST);
		KNOWN_PROPERTIES.add(TEXT_INDENT);
		KNOWN_PROPERTIES.add(TEXT_JUSTIFY);
		KNOWN_PROPERTIES.add(TEXT_SHADOW);
		KNOWN_PROPERTIES.add(TEXT_TRANSFORM);
		KNOWN_PROPERTIES.add(UNICODE_BIDI);
		KNOWN_PROPERTIES.add(VISIBILITY);
		KNOWN_PROPERTIES.add(WHITESPACE);
		KNOWN_PROPERTIES.add(WORD_BREAK);
		KNOWN_PROPERTIES.add(WORD_SPACING);
		KNOWN_PROPERTIES.add(WORD_WRAP);
		KNOWN_PROPERTIES.add(WRITING_MODE);
	}

	/**
	 * The name cannot change after construction, but the value and the CSS flag can.
	 */
	private final String name;
	private String value;
	private boolean css;


	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the name of the attribute (e.g. "width").
	 * @param value
	 *            a value like "12pt".
	 * @param isCssAttribute
	 *            true if the attribute is a CSS style attribute.
	 */
	public HtmlTagAttribute(String name, String value, boolean isCssAttribute) {
		// Name and value are stored without trimming or change of case.
		this.name = name;
		this.value = value;
		this.css = isCssAttribute;
	}

	/**
	 * Get the name of the attribute.
	 * 
	 * @return the attribute name (e.g. "width".)
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the value of the attribute.
	 * 
	 * @return the value (e.g. "12pt".)
	 */
	public String getValue() {
		return value;
	}

	/**
	 * "12pt" gives 12. "12.5pt" strips to "12.5", which Integer.parseInt rejects with
	 * NumberFormatException, and a value with no digits becomes "" and also throws.
	 */
	public int getIntValue() {
		return Integer.parseInt(getNumericString());
	}

	/**
	 * "1.5em" gives 1.5. A leading sign is kept, so "-4px" gives -4.0.
	 */
	public float getFloatValue() {
		return Float.parseFloat(getNumericString());
	}

	// The trimmed value with any trailing non-digit characters (e.g. a unit) removed.
	private String getNumericString() {
		// A null value throws NullPointerException here.
		String val = value.trim();
		// Stops at the last digit, so only trailing characters are removed. A value with no digits
		// shrinks to "".
		while (val.length() > 0 && !Character.isDigit(val.charAt(val.length() - 1))) {
			// Example: " 12 pt " is trimmed to "12 pt", then "t", "p" and the space are dropped,
			// giving "12". Leading characters stay, so "x12" stays "x12" and fails to parse.
			val = val.substring(0, val.length() - 1);
		}
		return val;
	}


	/**
	 * Return true if the value is a plain number without a unit, e.g. "2" but not "2px".
	 */
	public boolean isUnitless() {
		// Unlike getIntValue and getFloatValue, a null value gives false here instead of throwing.
		return value != null && NumberUtils.isNumeric(value.trim());
	}

	/**
	 * Set the value of the attribute
	 * @param value the raw value of the attribute.
	 */
	public void setValue(String value) {
		// Null is accepted. After that, isUnitless returns false and the numeric getters throw
		// NullPointerException.
		this.value = value;
	}

	/**
	 * Return true if the attribute represents a CSS style attribute.
	 */
	public boolean isCss() {
		return css;
	}

	/**
	 * Return true if this class supports the named attribute.
	 * @return true for any non-CSS attribute, otherwise true only for known CSS properties
	 */
	public boolean isSupported() {
		// Non-CSS attributes are always reported as supported. Only CSS names are checked against
		// KNOWN_PROPERTIES.
		if (!isCss())
			return true;
		else
			return KNOWN_PROPERTIES.contains(name);
	}

	/**
	 * Mark this attribute as a known css attribute.
	 * @param isCss - true or false
	 */
	public void setCss(boolean isCss) {
		// Changing this flag changes the answer isSupported gives.
		this.css = isCss;
	}

}
