package net.evsavo.document;

import java.io.Serializable;

/**
 * Various attributes of a particular font. That is it's name, character set, pitch and so on...
 */
public class FontAttributes implements Serializable, Comparable
{
	public static final int FAMILY_BIDI = 1;
	public static final int FAMILY_DECOR = 2;
	public static final int FAMILY_MODERN = 3;
	public static final int FAMILY_SWISS = 4;
	public static final int FAMILY_SCRIPT = 5;
	public static final int FAMILY_ROMAN = 6;
	public static final int FAMILY_TECH = 7;
	public static final int FAMILY_UNKNOWN = 8;

	public static final int PITCH_DEFAULT = 0;
	public static final int PITCH_FIXED = 1;
	public static final int PITCH_VARIABLE = 2;

	/** index in the font table */
	private int fontId;
	/** character set */
	private int charSet;
	/** code page */
	private int codePage;
	/** fixed/variable pitch (PITCH_DEFAULT/FIXED/VARIABLE) */
	private int pitch;
	/** family (FAMILY_BIDI/DECOR/MODERN/SWISS/SCRIPT/ROMAN/TECH/UNKNOWN) */
	private int family;
	/** panose type descrition */
	private String panose;
	/** name of font */
	private String name;
	/** name to use in writing, can be empty if not present */
	private String altName;

	/** if referenced by regular font */
	private boolean regularInUse;
	/** if referenced by bold font */
	private boolean boldInUse;
	/** if referenced by italic font */
	private boolean italicInUse;
	/** if referenced by bold italic font */
	private boolean boldItalicInUse;

	private EmbeddedFont regularFont;
	private boolean regularEmbedded;
	private EmbeddedFont boldFont;
	private boolean boldEmbedded;
	private EmbeddedFont italicFont;
	private boolean italicEmbedded;
	private EmbeddedFont boldItalicFont;
	private boolean boldItalicEmbedded;

	/** Default constructor.*/
	public FontAttributes()
	{
		// Defaults are charset 1 with code page 1252, family unknown and empty strings for all
		// three names; the embedded font fields stay null.
		fontId = 0;
		charSet = 1;
		codePage = 1252;
		pitch = PITCH_DEFAULT;
		family = FAMILY_UNKNOWN;
		altName = "";
		name = "";
		panose = "";
		boldItalicInUse = false;
		italicInUse = false;
		boldInUse = false;
		regularInUse = false;
	}

	/** Copy constructor. */
	public FontAttributes(FontAttributes src)
	{
		fontId = src.fontId;
		charSet = src.charSet;
		codePage = src.codePage;
		pitch = src.pitch;
		family = src.family;
		panose = src.panose;
		name = src.name;
		altName = src.altName;
		regularInUse = src.regularInUse;
		boldInUse = src.boldInUse;
		italicInUse = src.italicInUse;
		boldItalicInUse = src.boldItalicInUse;
		// The embedded font objects are shared with the source, not duplicated, so changes made
		// through one copy show in the other.
		regularFont = src.regularFont;
		regularEmbedded = src.regularEmbedded;
		boldFont = src.boldFont;
		boldEmbedded = src.boldEmbedded;
		italicFont = src.italicFont;
		italicEmbedded = src.italicEmbedded;
		boldItalicFont = src.boldItalicFont;
		boldItalicEmbedded = src.boldItalicEmbedded;
	}

	/** Special constructor, only sets fontname and default family. */
	public FontAttributes(String fontname)
	{
		// Unlike the default constructor, family defaults to swiss and the given name is copied
		// into name, altName and panose alike.
		fontId = 0;
		charSet = 1;
		codePage = 1252;
		pitch = PITCH_DEFAULT;
		family = FAMILY_SWISS;
		altName = fontname;
		name = fontname;
		panose = fontname;
		boldItalicInUse = false;
		italicInUse = false;
		boldInUse = false;
		regularInUse = false;
	}


	/**
	* Check if compares equal.
	*/
	public boolean equals(Object o)
	{
		// Equality covers charset, pitch, family, code page, name and altName only; fontId,
		// panose, the in-use flags and embedded fonts are ignored.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FontAttributes that = (FontAttributes) o;

		if (charSet != that.charSet) return false;
		if (pitch != that.pitch) return false;
		if (family != that.family) return false;
		if (codePage != that.codePage) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (altName != null ? !altName.equals(that.altName) : that.altName != null) return false;

		return true;
	}

	/**
	 * Gets hash code (useful for hash tables, etc).
	 */
	public int hashCode()
	{
		int result;
		// Hashes exactly the fields equals compares, so equal objects hash alike; any field added
		// to equals must be added here too.
		result = charSet;
		result = 31 * result + pitch;
		result = 31 * result + family;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (altName != null ? altName.hashCode() : 0);
		result = 31 * result + codePage;
		return result;
	}

	/**
	 * Set index in the font table.
	 * @param font New ID.
	 */
	public void setFontId(int font) {fontId = font;}
	/**
	 * Gets index in the font table.
	 * @return ID.
	 */
	public int getFontId() {return fontId;}

	/**
	 * Set the charset and the code page that goes with it.
	 * @param num ID.
	 */
	public void setCharSet(int num)
	{
		// The charset is stored before the switch, so it is kept even when the value has no known
		// code page.
		charSet = num;
		switch (num)
		{
			case 0:   // ANSI_CHARSET
				setCodePage(1252);  break;
        // Charset 1 leaves the code page as it was rather than resetting it.
        case 1:   // DEFAULT_CHARSET
				break;
			case 2:   // SYMBOL_CHARSET
				// Charset 2 maps to code page 2, not to a Windows code page number.
				setCodePage(2);  break;
			case 128: // SHIFTJIS_CHARSET
				setCodePage(932); break;
			case 129: // HANGEUL_CHARSET
				setCodePage(949); break;
			case 134: // GB2312_CHARSET
				setCodePage(936); break;
			case 136: // CHINESEBIG5_CHARSET
				setCodePage(950);  break;
			case 161: // GREEK_CHARSET
				setCodePage(1253); break;
        case 162: // TURKISH_CHARSET
				setCodePage(1254); break;
			case 163: // VIETNAMESE_CHARSET
				setCodePage(1258); break;
			case 177: // HEBREW_CHARSET
				setCodePage(1255); break;
			case 178: // ARABIC_CHARSET
				setCodePage(1256); break;
			case 186: // BALTIC_CHARSET
				setCodePage(1257); break;
			case 204: // RUSSIAN_CHARSET
				setCodePage(1251); break;
			case 222: // THAI_CHARSET
				setCodePage(874);  break;
			case 238: // EASTEUROPE_CHARSET
				setCodePage(1250); break;
			// Any charset not listed sets the code page to 0.
			default:
				setCodePage(0);  break;
		}
	}
	/**
	 * Gets charset.
	 * @return Character set.
	 */
	public int getCharSet() {return charSet;}

	/**
	 * Sets codepage.
	 * @param cp Code page.
	 */
	public void setCodePage(int cp) {codePage = cp;}
	/**
	 * Gets codepage.
	 * @return Code page.
	 */
	public int getCodePage() {return codePage;}

	/**
	 * Set the pitch.
	 * @param num 0=default, 1=fixed, 2=variable.
	 */
	public void setPitch(int num) {pitch = num;}
	/**
	 * Gets the pitch.
	 * @return 0=default, 1=fixed, 2=variable.
	 */
	public int getPitch() {return pitch;}

	/**
	 * Sets panose.
	 * @param num Panose.
	 */
	public void setPanose(String num) {panose = num;}
	/**
	 * Gets panose.
	 * @return Panose.
	 */
	public String getPanose() {return panose;}

	/**
	 * Sets family (FAMILY_ constants in FontAttributes).
	 * @param type Family.
	 */
	public void setFamily(int type) {family = type;}
	/**
	 * Gets family (FAMILY_ constants).
	 * @return Family.
	 */
	public int getFamily() {return family;}
	/**
	 * Gets family as a string.
	 * @return Family.
	 */
	public String getFamilyName()
	{
		// Family 8 (unknown) and any out-of-range value fall through to "modern".
		switch (family)
		{
		case 1:			return "bidi";
		case 2:			return "decor";
		case 3:			return "modern";
		case 4:			return "swiss";
		case 5:			return "script";
		case 6:			return "roman";
		case 7:			return "tech";
		}
		return "modern";
	}

	/**
	 * Sets (actual) name of font (possibly trimmed).
	 * @param font Font name
	 */
	public void setName(String font) {name = font.trim();}

	/**
	 * Strip character set locale text (hebrew, etc.) from end of font name.
	 * @param name Font name.
	 * @return Stripped name.
	 */
	public static String stripCharsetSuffix(String name)
	{
		// Only the last space-separated word is cut off, e.g. "Arial (Hebrew)" becomes "Arial" and
		// "Times New Roman Cyr" becomes "Times New Roman". A null name throws.
		name = name.trim();
		String chk = name.toLowerCase();
		// Matching is case-insensitive on the lowercased copy, but the cut is made on the original
		// text so its case is kept.
		if (chk.endsWith(" (hebrew)") || chk.endsWith(" (arabic)") || chk.endsWith(" (vietnamese)") || chk.endsWith(" (thai)") ||
				chk.endsWith(" ce") || chk.endsWith(" baltic") || chk.endsWith(" tur") || chk.endsWith(" greek") || chk.endsWith(" cyr"))
			name = name.substring(0, name.lastIndexOf((int) ' ')).trim();
		return name;
	}

	/**
	 * Return a default name if no font name specified - never returns null or empty.
	 * @return Name to use for display of font.
	 */
	public String getDisplayName()
	{
		// A null or empty name falls back to a name chosen by family, so this never returns null
		// or empty.
		if (name != null && name.length() > 0)
			return name;
		switch (family)
		{
			// default sits among the Arial cases, so unknown family values also map to "Arial".
			case FAMILY_BIDI:
			case FAMILY_DECOR:
			default:
			case FAMILY_SWISS:
			case FAMILY_SCRIPT:
			case FAMILY_UNKNOWN:
				return "Arial";
			case FAMILY_MODERN:
				return "Courier New";
			case FAMILY_TECH:
				return "Symbol";
			case FAMILY_ROMAN:
				return "Times New Roman";
		}
	}

	/**
	 * Retrieves font name.
	 * @return Name (possibly trimmed).
	 */
	public String getName() {return name;}

	/**
	 * Sets alternate font name (if specified).
	 * @param font Name of alternate.
	 */
	public void setAltName(String font) {altName = font;}

	/**
	 * Retrieves alternate font name (if specified).
	 * @return (Alternate) name.
	 */
	public String getAltName() {return altName;}

	/**
	 * Set if been regular font.
	 */
	public void setRegularInUse(boolean inUse) {regularInUse = inUse;}
	/**
	 * Gets if been regular font.
	 * @return true if yes, false otherwise.
	 */
	public boolean isRegularInUse() {return regularInUse;}

	/**
	 * Set if been bold font.
	 */
	public void setBoldInUse(boolean inUse) {boldInUse = inUse;}
	/**
	 * Gets if been bold font.
	 * @return true if yes, false otherwise.
	 */
	public boolean isBoldInUse() {return boldInUse;}

	/**
	 * Set if been italic font.
	 */
	public void setItalicInUse(boolean inUse) {italicInUse = inUse;}
	/**
	 * Gets if been italic font.
	 * @return true if yes, false otherwise.
	 */
	public boolean isItalicInUse() {return italicInUse;}

	/**
	 * Set if been bold italic font.
	 */
	public void setBoldItalicInUse(boolean inUse) {boldItalicInUse = inUse;}
	/**
	 * Gets if been bold italic font.
	 * @return true if yes, false otherwise.
	 */
	public boolean isBoldItalicInUse() {return boldItalicInUse;}

	/**
	 * Sets the regular font details.
	 * @param src New font.
	 */
	public void setRegularFont(EmbeddedFont src) {regularFont = src;}
	/**
	 * Gets the regular embedded font.
	 * @return Font.
	 */
	public EmbeddedFont getRegularFont() {return regularFont;}
	/**
	 * Gets if the regular font is embedded.
	 * @return true if yes, false otherwise.
	 */
	public boolean isRegularEmbedded() {return regularEmbedded;}
	/**
	 * Sets if the regular font is embedded
	 * @param b true if yes, false otherwise.
	 */
	public void setRegularEmbedded(boolean b) {regularEmbedded = b;}

	/**
	 * Sets the bold font details.
	 * @param src New font.
	 */
	public void setBoldFont(EmbeddedFont src) {boldFont = src;}
	/**
	 * Gets the bold embedded font.
	 * @return Font.
	 */
	public EmbeddedFont getBoldFont() {return boldFont;}
	/**
	 * Gets if the bold font is embedded.
	 * @return true if yes, false otherwise.
	 */
	public boolean isBoldEmbedded() {return boldEmbedded;}
	/**
	 * Sets if the bold font is embedded
	 * @param b true if yes, false otherwise.
	 */
	public void setBoldEmbedded(boolean b) {boldEmbedded = b;}

	/**
	 * Sets the italic font details.
	 * @param src New font.
	 */
	public void setItalicFont(EmbeddedFont src) {italicFont = src;}
	/**
	 * Gets the italic embedded font.
	 * @return Font.
	 */
	public EmbeddedFont getItalicFont() {return italicFont;}
	/**
	 * Gets if the italic font is embedded.
	 * @return true if yes, false otherwise.
	 */
	public boolean isItalicEmbedded() {return italicEmbedded;}
	/**
	 * Sets if the italic font is embedded
	 * @param b true if yes, false otherwise.
	 */
	public void setItalicEmbedded(boolean b) {italicEmbedded = b;}

	/**
	 * Sets the bold italic font details.
	 * @param src New font.
	 */
	public void setBoldItalicFont(EmbeddedFont src) {boldItalicFont = src;}
	/**
	 * Gets the bold italic embedded font.
	 * @return Font.
	 */
	public EmbeddedFont getBoldItalicFont() {return boldItalicFont;}
	/**
	 * Gets if the bold italic font is embedded.
	 * @return true if yes, false otherwise.
	 */
	public boolean isBoldItalicEmbedded() {return boldItalicEmbedded;}
	/**
	 * Sets if the bold italic font is embedded
	 * @param b true if yes, false otherwise.
	 */
	public void setBoldItalicEmbedded(boolean b) {boldItalicEmbedded = b;}

	/**
	 * Check if any fonts are embedded.
	 * @return true if any embedded fonts, false otherwise.
	 */
	public boolean hasEmbeddedFont() {return (isRegularEmbedded() || isBoldEmbedded() || isItalicEmbedded() || isBoldItalicEmbedded());}


	/**
	 * Pretty print.
	 */
	public String toString()
	{
		// Format is id-name;charset-codepage;pitch(family):panose, e.g. "3-Arial;0-1252;2(4):".
		return java.lang.Integer.toString(fontId) + '-' + name + ';' + charSet + '-' + codePage +
			';' + pitch + '(' + family + "):" + panose;
	}

	/**
	 * Merge in the in use flags of the specified font.
	 * @param fnt Font to merge in.
	 */
	public void mergeInUse(FontAttributes fnt)
	{
		// Flags are only ever turned on, never cleared; the regular flag is not merged.
		if (fnt.boldItalicInUse)
			boldItalicInUse = true;
		if (fnt.boldInUse)
			boldInUse = true;
		if (fnt.italicInUse)
			italicInUse = true;
		// Bold plus italic in use implies bold italic in use, even when each came from a different
		// font.
		if (boldInUse && italicInUse)
			boldItalicInUse = true;
	}

	/**
	 * Compare this object to another.
	 * @param src Other.
	 * @return &gt=0 if this &gt src.
	 */
	public int compareTo(Object src)
	{
		// Ordered by name, then code page, then fontId. A null name or a non-FontAttributes
		// argument throws.
		FontAttributes font = (FontAttributes) src;
		int rtn =  name.compareTo(font.name);
    if (rtn != 0)
      return rtn;
		// Subtraction is safe for code pages and table indexes, which stay far below int overflow.
		rtn = codePage-font.codePage;
		if (rtn != 0)
			return rtn;
		return fontId - font.fontId;
	}

}
