package net.evsavo.document;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.pptx.BgFillStyle;

/**
 * The theme of a document (theme1.xml): the color scheme, the major (headings) and minor (body)
 * fonts for each region and script, and the fill, line and effect styles. The theme XML is kept
 * as read so it can be written back out.
 */
public class Theme implements Serializable {

    /** Region: ascii (same as FontProperty). */
    private static final int REGION_ASCII = 0;
    /** Region: high ansi. */
    private static final int REGION_HANSI = 1;
    /** Region: complex script. */
    private static final int REGION_CS = 2;
    /** Region: east asian. */
    private static final int REGION_EAST_ASIA = 3;

    /** Spreadsheet theme color indexes to color scheme slots. */
    private static final String[] SPREADSHEET_SLOTS = {"a:lt1", "a:dk1", "a:lt2", "a:dk2", "a:accent1", "a:accent2",
            "a:accent3", "a:accent4", "a:accent5", "a:accent6", "a:hlink", "a:folHlink"};

    /** Name of the theme. */
    protected String name;

    /** The theme XML as read (null if none was read). */
    protected String xml;

    /** The theme XML parsed, built from xml when first asked for. */
    protected transient XmlDocument document;

    /** Overrides of the color mapping, alias (bg1, tx1, ...) to slot (lt1, dk1, ...); may be null. */
    protected Map<String, String> colorOverrides;

    /** Short file name of the theme part. */
    private String fileName;

    /** The theme part's relationships part, null if none. */
    private byte[] relsContents;

    /** Format of the template the theme was read from. */
    private int format;

    /** Color scheme: slot with the "a:" prefix (a:dk1, a:accent1, ...) to color. */
    private Map<String, RgbColor> colors = new LinkedHashMap<String, RgbColor>();

    /** System color names of the slots that use one (a:dk1 to windowText, ...). */
    private Map<String, String> sysColorNames = new HashMap<String, String>();

    /** Major fonts by region. */
    private String[] majorFonts = new String[4];

    /** Minor fonts by region. */
    private String[] minorFonts = new String[4];

    /** Major fonts by script (Jpan, Hans, Arab, ...). */
    private Map<String, String> majorScriptFonts = new HashMap<String, String>();

    /** Minor fonts by script. */
    private Map<String, String> minorScriptFonts = new HashMap<String, String>();

    /**
     * Format scheme lists, kept in read order. lnRef values index lineStyles starting from 1 (see
     * getLineStyle).
     */
    private List<FillStyle> fillStyles = new ArrayList<FillStyle>();
    private List<BgFillStyle> bgFillStyles = new ArrayList<BgFillStyle>();
    private List<OutlineStyle> lineStyles = new ArrayList<OutlineStyle>();
    private List<EffectStyle> effectStyles = new ArrayList<EffectStyle>();

    public Theme() {
    }

    /**
     * Makes this theme a copy of src.
     *
     * @param src the theme to copy.
     */
    public void copyFrom(Theme src) {
        name = src.name;
        xml = src.xml;
        // document is transient and parsed from xml when asked for. Resetting it makes this theme
        // parse the copied xml instead of sharing src's tree.
        document = null;
        colorOverrides = src.colorOverrides == null ? null : new HashMap<String, String>(src.colorOverrides);
        fileName = src.fileName;
        // The rels bytes are the same array as src's, not a copy.
        relsContents = src.relsContents;
        format = src.format;
        // Maps, lists and font arrays are copied, so later puts and adds on one theme do not reach
        // the other. The colors and style objects in them are shared.
        colors = new LinkedHashMap<String, RgbColor>(src.colors);
        sysColorNames = new HashMap<String, String>(src.sysColorNames);
        majorFonts = src.majorFonts.clone();
        minorFonts = src.minorFonts.clone();
        majorScriptFonts = new HashMap<String, String>(src.majorScriptFonts);
        minorScriptFonts = new HashMap<String, String>(src.minorScriptFonts);
        fillStyles = new ArrayList<FillStyle>(src.fillStyles);
        bgFillStyles = new ArrayList<BgFillStyle>(src.bgFillStyles);
        lineStyles = new ArrayList<OutlineStyle>(src.lineStyles);
        effectStyles = new ArrayList<EffectStyle>(src.effectStyles);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getRelsContents() {
        return relsContents;
    }

    public void setRelsContents(byte[] relsContents) {
        this.relsContents = relsContents;
    }

    /**
     * Gets the relationships of the theme part, read from its rels part.
     *
     * @return the relationships, null if the theme has no rels part; empty if the rels part does
     * not parse.
     */
    public Relationships getRelationships() {
        // null means there is no rels part. An empty result means the part exists but gave nothing
        // usable.
        if (relsContents == null)
            return null;
        Relationships relationships = new Relationships();
        try {
            XmlDocument rels = XmlDocument.parse(new ByteArrayInputStream(relsContents));
            // The rel prefix is bound to the package relationships namespace so the path matches
            // namespaced elements.
            XmlNodeList list = rels.selectNodesWithNamespace("rel", "http://schemas.openxmlformats.org/package/2006/relationships",
                    "/rel:Relationships/rel:Relationship");
            if (list != null) {
                for (java.util.Iterator<XmlElement2> it = list.iterator(); it.hasNext(); ) {
                    XmlElement2 node = it.next();
                    relationships.add(new Relationship(node.getAttributeValue("Id"), node.getAttributeValue("Type"),
                            node.getAttributeValue("Target"), node.getAttributeValue("TargetMode")));
                }
            }
        } catch (TinyException ex) {
            // On a parse failure no partial list is returned, only an empty one.
            relationships.clear();
        }
        return relationships;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Gets the theme XML as read, null if none.
     */
    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
        // Dropping the parsed tree makes the next getDocument parse the new xml.
        document = null;
    }

    /**
     * Gets the theme XML parsed.
     *
     * @return the document, or null if there is no theme XML.
     * @throws TinyException if the XML does not parse.
     */
    public XmlDocument getDocument() throws TinyException {
        // Parses lazily, and again after deserialization because document is transient. If parsing
        // fails, document stays null, so each later call tries again and throws again.
        if (document == null && xml != null)
            document = XmlDocument.parse(xml);
        return document;
    }

    /*****************************************************************************
     * Colors.
     *****************************************************************************/

    private static String slotKey(String slot) {
        // Colors are always keyed with the "a:" prefix, so "dk1" and "a:dk1" reach the same entry.
        return slot.startsWith("a:") ? slot : "a:" + slot;
    }

    /**
     * Sets the color of a color scheme slot.
     *
     * @param slot  the slot (a:dk1, a:accent1, ...).
     * @param color the color.
     */
    public void setColor(String slot, RgbColor color) {
        colors.put(slotKey(slot), color);
    }

    /**
     * Sets the color of a color scheme slot that uses a system color.
     *
     * @param slot    the slot (a:dk1, ...).
     * @param sysName the system color name (windowText, window, ...).
     * @param color   the last color of that system color.
     */
    public void setSysColor(String slot, String sysName, RgbColor color) {
        colors.put(slotKey(slot), color);
        // Both maps use the same prefixed key, so a slot's color and its system name stay paired.
        sysColorNames.put(slotKey(slot), sysName);
    }

    /**
     * Replaces the color scheme.
     *
     * @param nodes slot (with or without the "a:" prefix) to hex RGB value.
     */
    public void setColorNodes(Map<String, String> nodes) {
        // A new map replaces the old one, so slots missing from nodes are dropped, not kept. A
        // value such as "FF0000" is handed to RgbColor as "0xFF0000".
        Map<String, RgbColor> newColors = new LinkedHashMap<String, RgbColor>();
        for (Map.Entry<String, String> entry : nodes.entrySet())
            newColors.put(slotKey(entry.getKey()), new RgbColor("0x" + entry.getValue()));
        colors = newColors;
    }

    /**
     * Adds the colors of another theme that were renamed on a merge.
     *
     * @param remappedColors new slot name (a:accent1-0, ...) to color.
     */
    public void applyColorRemap(Map<String, RgbColor> remappedColors) {
        // Adds or overwrites entries and leaves every other slot as it was.
        for (Map.Entry<String, RgbColor> entry : remappedColors.entrySet())
            colors.put(slotKey(entry.getKey()), entry.getValue());
    }

    /**
     * Gets the color scheme, slot (a:dk1, ...) to color.
     */
    public Map<String, RgbColor> getColors() {
        // Returns the live map, so a caller's changes change this theme.
        return colors;
    }

    public boolean hasColors() {
        return !colors.isEmpty();
    }

    /**
     * Maps a theme color name, as Word (text1, dark1, hyperlink, ...) or DrawingML (tx1, bg1, dk1, ...)
     * names it, to the slot of the color scheme.
     */
    private String slotOf(String colorName) {
        // colorOverrides is keyed without the prefix, so the prefix comes off first. The override
        // is applied before the name mapping below, so it may give a Word name, a DrawingML name
        // or a spreadsheet index.
        String nm = colorName.startsWith("a:") ? colorName.substring(2) : colorName;
        if (colorOverrides != null && colorOverrides.containsKey(nm))
            nm = colorOverrides.get(nm);
        // a spreadsheet names its theme colors by index (as getThemeColor)
        if (nm.matches("\\d+") && Integer.parseInt(nm) < SPREADSHEET_SLOTS.length)
            return SPREADSHEET_SLOTS[Integer.parseInt(nm)];
        // "4" has already become a:accent1 above. An index of 12 or more falls through to the
        // default here and becomes "a:12".
        switch (nm) {
            case "dark1":
            case "text1":
            case "tx1":
                return "a:dk1";
            case "light1":
            case "background1":
            case "bg1":
                return "a:lt1";
            case "dark2":
            case "text2":
            case "tx2":
                return "a:dk2";
            case "light2":
            case "background2":
            case "bg2":
                return "a:lt2";
            case "hyperlink":
                return "a:hlink";
            case "followedHyperlink":
                return "a:folHlink";
            default:
                return "a:" + nm;
        }
    }

    /**
     * Gets a theme color.
     *
     * @param colorName the theme color name (accent1, text1, tx1, dk1, ...).
     * @return the color, or null if the theme does not have it.
     */
    public RgbColor getColor(String colorName) {
        // When the mapped slot is missing, the name is tried as a slot of its own. For example, an
        // override that sends accent1 to an absent slot still finds "a:accent1".
        RgbColor clr = colors.get(slotOf(colorName));
        if (clr == null)
            clr = colors.get(slotKey(colorName));
        return clr;
    }

    /**
     * Gets a theme color by its spreadsheet index (0 = lt1, 1 = dk1, 2 = lt2, 3 = dk2, 4 to 9 =
     * accent1 to accent6, 10 = hlink, 11 = folHlink).
     *
     * @return the color, or null if the index or the color is not there.
     */
    public RgbColor getThemeColor(int index) {
        // An index out of range gives null rather than an exception.
        if (index < 0 || index >= SPREADSHEET_SLOTS.length)
            return null;
        return colors.get(SPREADSHEET_SLOTS[index]);
    }

    /*****************************************************************************
     * Fonts.
     *****************************************************************************/

    /**
     * Sets a major (headings) font.
     *
     * @param region   the region (0 ascii, 1 high ansi, 2 complex script, 3 east asian).
     * @param fontName the font name.
     */
    public void setMajorFont(int region, String fontName) {
        // region must be 0 to 3, or the array store throws.
        majorFonts[region] = fontName;
    }

    /**
     * Sets a minor (body) font.
     *
     * @param region   the region (0 ascii, 1 high ansi, 2 complex script, 3 east asian).
     * @param fontName the font name.
     */
    public void setMinorFont(int region, String fontName) {
        minorFonts[region] = fontName;
    }

    /**
     * Sets the major font of a script (Jpan, Hans, Arab, ...).
     */
    public void setMajorScriptFont(String script, String fontName) {
        majorScriptFonts.put(script, fontName);
    }

    /**
     * Sets the minor font of a script (Jpan, Hans, Arab, ...).
     */
    public void setMinorScriptFont(String script, String fontName) {
        minorScriptFonts.put(script, fontName);
    }

    private static int regionOf(String themeFontName) {
        // Only the suffix counts. majorAscii, and any name without these suffixes, is treated as
        // ascii.
        if (themeFontName.endsWith("EastAsia"))
            return REGION_EAST_ASIA;
        if (themeFontName.endsWith("Bidi"))
            return REGION_CS;
        if (themeFontName.endsWith("HAnsi"))
            return REGION_HANSI;
        return REGION_ASCII;
    }

    /**
     * The script code of the theme's script fonts for a locale, null if none.
     */
    private static String scriptOf(Locale locale) {
        // A null locale selects no script font, so only the region font is used.
        if (locale == null)
            return null;
        String lang = locale.getLanguage();
        switch (lang) {
            case "ja":
                return "Jpan";
            case "ko":
                return "Hang";
            case "zh":
                String country = locale.getCountry();
                // Traditional Chinese for TW, HK and MO. Every other country, or none, gets
                // Simplified.
                return ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) ? "Hant" : "Hans";
            case "ar":
            case "fa":
            case "ur":
                return "Arab";
            case "he":
            case "iw":
            case "yi":
                return "Hebr";
            case "th":
                return "Thai";
            case "ru":
            case "uk":
            case "bg":
            case "sr":
                return "Cyrl";
            case "el":
                return "Grek";
            case "hi":
            case "mr":
                return "Deva";
            case "vi":
                return "Viet";
            default:
                return null;
        }
    }

    private static String findFont(String[] regionFonts, Map<String, String> scriptFonts, String themeFontName, Locale locale) {
        int region = regionOf(themeFontName);
        // Only east asian and complex script references look at the locale. A missing or empty
        // script font falls back to the region font.
        if (region == REGION_EAST_ASIA || region == REGION_CS) {
            String script = scriptOf(locale);
            if (script != null) {
                String fontName = scriptFonts.get(script);
                if (fontName != null && fontName.length() > 0)
                    return fontName;
            }
        }
        // Ascii and high ansi fall back to each other. East asian and complex script have no
        // fallback and may return null.
        String fontName = regionFonts[region];
        // high ansi and ascii share the latin font
        if (fontName == null && region == REGION_HANSI)
            fontName = regionFonts[REGION_ASCII];
        if (fontName == null && region == REGION_ASCII)
            fontName = regionFonts[REGION_HANSI];
        return fontName;
    }

    /**
     * Gets the major font for a theme font reference.
     *
     * @param themeFontName the reference (majorAscii, majorHAnsi, majorEastAsia, majorBidi).
     * @param locale        the language of the text, selects the script font (may be null).
     * @return the font name, or null if the theme has none.
     */
    public String getMajorFont(String themeFontName, Locale locale) {
        return findFont(majorFonts, majorScriptFonts, themeFontName, locale);
    }

    /**
     * Gets the minor font for a theme font reference.
     *
     * @param themeFontName the reference (minorAscii, minorHAnsi, minorEastAsia, minorBidi).
     * @param locale        the language of the text, selects the script font (may be null).
     * @return the font name, or null if the theme has none.
     */
    public String getMinorFont(String themeFontName, Locale locale) {
        return findFont(minorFonts, minorScriptFonts, themeFontName, locale);
    }

    /**
     * Gets the font for a theme font reference, major or minor by its name.
     *
     * @return the font name, or null if the theme has none.
     */
    public String findFontName(String themeFontName, Locale locale) {
        // Any name not starting with "major", unknown names included, is looked up as a minor
        // font.
        if (themeFontName.startsWith("major"))
            return getMajorFont(themeFontName, locale);
        return getMinorFont(themeFontName, locale);
    }

    /**
     * Gets the names of the fonts of the major and minor regions, each once.
     */
    public String[] getFontNames() {
        // Insertion order is kept, majors before minors. Null, empty and repeated names are
        // skipped. Script fonts are not included.
        Set<String> names = new LinkedHashSet<String>();
        for (String nm : majorFonts)
            if (nm != null && nm.length() > 0)
                names.add(nm);
        for (String nm : minorFonts)
            if (nm != null && nm.length() > 0)
                names.add(nm);
        return names.toArray(new String[0]);
    }

    /*****************************************************************************
     * Format scheme.
     *****************************************************************************/

    public void addFillStyle(FillStyle style) {
        fillStyles.add(style);
    }

    public void addBgFillStyle(BgFillStyle style) {
        bgFillStyles.add(style);
    }

    /**
     * Gets the background fill style read last.
     *
     * @return the style, or null if there is none.
     */
    public BgFillStyle getBgFillStyle() {
        // The last one added wins when several were read.
        return bgFillStyles.isEmpty() ? null : bgFillStyles.get(bgFillStyles.size() - 1);
    }

    public void addLineStyle(OutlineStyle style) {
        lineStyles.add(style);
    }

    /**
     * Gets a line style by its lnRef index (1 is the first).
     *
     * @return the style, or the default style if the index has none.
     */
    public OutlineStyle getLineStyle(int index) {
        // lnRef counts from 1, so index 2 reads lineStyles.get(1). An index of 0, a negative index
        // or one past the end gives DEFAULT_STYLE.
        if (index < 1 || index > lineStyles.size())
            return OutlineStyle.DEFAULT_STYLE;
        return lineStyles.get(index - 1);
    }

    public void addEffectStyle(EffectStyle style) {
        effectStyles.add(style);
    }
}
