package net.evsavo.document;

import java.io.Serializable;

/**
 * The font names of a run of text, one for each region (ascii, high ansi, complex script and east
 * asian), each either a direct font name or a reference to a theme font (majorHAnsi, minorEastAsia,
 * ...), plus the hint saying which region to use for ambiguous characters.
 * <p>
 * Objects of this class are not changed once made; update and withRegionFont return new objects.
 */
public final class FontProperty implements Serializable {

    /** Region: ascii. */
    public static final int REGION_ASCII = 0;
    /** Region: high ansi. */
    public static final int REGION_HANSI = 1;
    /** Region: complex script. */
    public static final int REGION_CS = 2;
    /** Region: east asian. */
    public static final int REGION_EAST_ASIA = 3;

    /** Hint value for complex script (ElementChar.HINT_CS). */
    private static final int HINT_CS = 2;

    private final String ascii;
    private final String hAnsi;
    private final String cs;
    private final String eastAsia;
    private final String asciiTheme;
    private final String hAnsiTheme;
    private final String csTheme;
    private final String eastAsiaTheme;
    private final Integer hint;

    /**
     * A font property with nothing set.
     */
    public FontProperty() {
        // Everything is null, so getName returns null and getFontKey gives "null|null|null|null".
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * A font property with the same font name for all regions.
     *
     * @param name the font name.
     */
    public FontProperty(String name) {
        // Theme references and hint stay null. For "Arial" the font key is
        // "Arial|Arial|Arial|Arial".
        this(name, name, name, name, null, null, null, null, null);
    }

    /**
     * Creates a font property.
     *
     * @param ascii         the ascii font name.
     * @param hAnsi         the high ansi font name.
     * @param cs            the complex script font name.
     * @param eastAsia      the east asian font name.
     * @param asciiTheme    the ascii theme font reference.
     * @param hAnsiTheme    the high ansi theme font reference.
     * @param csTheme       the complex script theme font reference.
     * @param eastAsiaTheme the east asian theme font reference.
     * @param hint          the hint (ElementChar.HINT_*).
     */
    public FontProperty(String ascii, String hAnsi, String cs, String eastAsia, String asciiTheme, String hAnsiTheme,
                        String csTheme, String eastAsiaTheme, Integer hint) {
        this.ascii = ascii;
        this.hAnsi = hAnsi;
        this.cs = cs;
        this.eastAsia = eastAsia;
        this.asciiTheme = asciiTheme;
        this.hAnsiTheme = hAnsiTheme;
        this.csTheme = csTheme;
        this.eastAsiaTheme = eastAsiaTheme;
        this.hint = hint;
    }

    /**
     * Copy constructor.
     */
    public FontProperty(FontProperty src) {
        this(src.ascii, src.hAnsi, src.cs, src.eastAsia, src.asciiTheme, src.hAnsiTheme, src.csTheme, src.eastAsiaTheme, src.hint);
    }

    /**
     * Returns a new font property holding the passed values.
     */
    public FontProperty update(String ascii, String hAnsi, String cs, String eastAsia, String asciiTheme, String hAnsiTheme,
                               String csTheme, String eastAsiaTheme, Integer hint) {
        // This object's own values are not used. Every argument, null included, is taken as given.
        return new FontProperty(ascii, hAnsi, cs, eastAsia, asciiTheme, hAnsiTheme, csTheme, eastAsiaTheme, hint);
    }

    /**
     * Returns a copy with the font name of one region set (and its theme reference cleared).
     *
     * @param region   the region (REGION_*).
     * @param fontName the font name.
     */
    public FontProperty withRegionFont(int region, String fontName) {
        switch (region) {
            case REGION_ASCII:
                // Only the chosen region's theme reference is cleared, and the other regions and
                // the hint are kept. An unknown region throws, unlike getFontName, which falls
                // back to ascii.
                return new FontProperty(fontName, hAnsi, cs, eastAsia, null, hAnsiTheme, csTheme, eastAsiaTheme, hint);
            case REGION_HANSI:
                return new FontProperty(ascii, fontName, cs, eastAsia, asciiTheme, null, csTheme, eastAsiaTheme, hint);
            case REGION_CS:
                return new FontProperty(ascii, hAnsi, fontName, eastAsia, asciiTheme, hAnsiTheme, null, eastAsiaTheme, hint);
            case REGION_EAST_ASIA:
                return new FontProperty(ascii, hAnsi, cs, fontName, asciiTheme, hAnsiTheme, csTheme, null, hint);
            default:
                throw new IllegalArgumentException("region " + region);
        }
    }

    public String getAscii() {
        return ascii;
    }

    public String getHAnsi() {
        return hAnsi;
    }

    public String getCs() {
        return cs;
    }

    public String getEastAsia() {
        return eastAsia;
    }

    public String getAsciiTheme() {
        return asciiTheme;
    }

    public String getHAnsiTheme() {
        return hAnsiTheme;
    }

    public String getCsTheme() {
        return csTheme;
    }

    public String getEastAsiaTheme() {
        return eastAsiaTheme;
    }

    public Integer getHint() {
        return hint;
    }

    /**
     * Gets the font name of a region.
     *
     * @param region the region (REGION_*).
     * @return the name, or null if not set.
     */
    public String getFontName(int region) {
        switch (region) {
            case REGION_ASCII:
                return ascii;
            case REGION_HANSI:
                return hAnsi;
            case REGION_CS:
                return cs;
            case REGION_EAST_ASIA:
                return eastAsia;
            default:
                // An unknown region returns the ascii name rather than failing.
                return ascii;
        }
    }

    /**
     * Gets the theme font reference of a region.
     *
     * @param region the region (REGION_*).
     * @return the reference, or null if not set.
     */
    public String getThemeName(int region) {
        switch (region) {
            case REGION_ASCII:
                return asciiTheme;
            case REGION_HANSI:
                return hAnsiTheme;
            case REGION_CS:
                return csTheme;
            case REGION_EAST_ASIA:
                return eastAsiaTheme;
            default:
                // An unknown region returns the ascii theme reference rather than failing.
                return asciiTheme;
        }
    }

    /**
     * Gets the main font name: the ascii name, else the first region that has one.
     */
    public String getName() {
        // The order is ascii, high ansi, east asian, then complex script, so complex script is
        // tried after east asian.
        if (ascii != null)
            return ascii;
        if (hAnsi != null)
            return hAnsi;
        if (eastAsia != null)
            return eastAsia;
        return cs;
    }

    /**
     * A key that is the same for font properties naming the same fonts.
     */
    public String getFontKey() {
        // Theme references and hint are left out, so properties that differ only in those share a
        // key. A null region shows as "null" in the key.
        return ascii + "|" + hAnsi + "|" + cs + "|" + eastAsia;
    }

    /**
     * True unless the hint says complex script (right to left) text.
     */
    public boolean isLtr() {
        // A null hint counts as left to right. hint is unboxed only after the null check.
        return hint == null || hint != HINT_CS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FontProperty that = (FontProperty) o;
        return eq(ascii, that.ascii) && eq(hAnsi, that.hAnsi) && eq(cs, that.cs) && eq(eastAsia, that.eastAsia)
                && eq(asciiTheme, that.asciiTheme) && eq(hAnsiTheme, that.hAnsiTheme) && eq(csTheme, that.csTheme)
                && eq(eastAsiaTheme, that.eastAsiaTheme) && eq(hint, that.hint);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // The fields are hashed in the same set that equals compares, so equal properties give
        // equal hashes.
        for (Object o : new Object[]{ascii, hAnsi, cs, eastAsia, asciiTheme, hAnsiTheme, csTheme, eastAsiaTheme, hint})
            result = 31 * result + (o != null ? o.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FontProperty{ascii=" + ascii + ", hAnsi=" + hAnsi + ", cs=" + cs + ", eastAsia=" + eastAsia
                + ", asciiTheme=" + asciiTheme + ", hAnsiTheme=" + hAnsiTheme + ", csTheme=" + csTheme
                + ", eastAsiaTheme=" + eastAsiaTheme + ", hint=" + hint + '}';
    }
}
