package net.evsavo.xmlreport;

import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Utilities;
import com.itextpdf.text.pdf.BaseFont;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.pdf.FontLoader;
import net.evsavo.format.pdf.text.arabic.ArabicShaper;
import net.evsavo.util.StringUtils;

/**
 * Measures text using fonts loaded through iText.
 */
public class FontServiceImpl implements FontService {
    /**
     * The static maps are shared by all instances; zeroWidthWarned and missingBackupFonts limit
     * each warning to once per font name.
     */
    private static Map<String, String> zeroWidthWarned = new HashMap<>();
    private Map<String, BaseFont> embeddedFonts = new HashMap<>();
    private List<BaseFont> fallbackFonts;
    /**
     * Kept parallel to fallbackFonts: entry i names the font at index i, and substituteFont
     * depends on that alignment.
     */
    private List<String> fallbackNames = new ArrayList<>();
    private static Map<String, String> missingBackupFonts = new HashMap<>();
    private static Map<String, String> fontAliases;
    private static Map<String, String> postscriptNameCache = new HashMap<>();
    private static Map<String, String> fontNameCache = new HashMap<>();
    /**
     * Initial capacity 100, load factor 0.75 and a concurrency level hint of 1024, shared by all
     * instances.
     */
    private static ConcurrentHashMap<String, Boolean> existsCache = new ConcurrentHashMap<>(100, 0.75f, 1024);

    private static Log log = Log.getLogger(FontServiceImpl.class);

    private final ReportProperties properties;

    public FontServiceImpl(ReportProperties properties) {
        // A null argument gets a fresh ReportProperties, so properties is never null afterwards.
        this.properties = properties != null ? properties : new ReportProperties();
        try {
            // this can throw NoClassDefFoundError if iText is missing from the class path
            ProcessPdf.loadFonts(1);
        } catch (java.lang.NoClassDefFoundError cnfe) {
            synchronized (this) {
                String msg = EvsavoReports.getResource("error.itext", System.getProperty("java.class.path"));
                log.error(msg, cnfe);
            }

            // Rethrown after logging the class path, so construction fails when iText cannot be
            // loaded.
            throw cnfe;
        }

        // A semicolon-separated list; blank entries are dropped, and when set it replaces the
        // OS-based defaults entirely.
        String names = this.properties.get("check.for.glyphs.fontnames").getValue();
        if (!StringUtils.isNullOrEmpty(names)) {
            StringTokenizer tok = new StringTokenizer(names, ";", false);
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                token = token.trim();
                if (token.length() > 0)
                    fallbackNames.add(token);
            }
        } else {
            //now processing system fonts
            String osVer = System.getProperty("os.name");
            // Non-Windows systems keep mode 0 and so get no fallback fonts unless the property
            // above is set.
            osVer = osVer == null ? "" : osVer.toLowerCase().trim();
            int mode = 0;
            if (osVer.startsWith("windows")) {
                mode = 1;
                // The last word is taken as the version: "windows 10" gives mode 2, "windows 7"
                // mode 1, and "windows xp" fails to parse and stays mode 1.
                osVer = osVer.substring(osVer.lastIndexOf(' ') + 1).trim();
                try {
                    int verNum = Integer.parseInt(osVer);
                    if (verNum >= 10)
                        mode = 2;
                } catch (Exception e) {
                }
            }

            // Order matters: substituteFont keeps the first font with the highest count, so
            // earlier names win ties.
            if (mode == 1) {
                DebugException2.breakIfDebug();
                // version below 10
                fallbackNames.add("MS Mincho");
                fallbackNames.add("SimSun");
                fallbackNames.add("PMingLiU");
                fallbackNames.add("Malgun Gothic");
                fallbackNames.add("Arial Unicode MS");
            } else if (mode == 2) {
                // version 10 and up
                fallbackNames.add("Yu Gothic");
                fallbackNames.add("SimSun");
                fallbackNames.add("MingLiU-ExtB");
                fallbackNames.add("Malgun Gothic");
                fallbackNames.add("Lucida Sans Unicode");
                fallbackNames.add("Arial Unicode MS");
            }
        }
        // now check if installed
        fallbackFonts = new ArrayList<BaseFont>();
        // Removing at index shifts the rest down; index-- makes the loop revisit the same slot so
        // no name is skipped.
        for (int index = 0; index < fallbackNames.size(); index++) {
            String fontname = fallbackNames.get(index);
            try {
                BaseFont bf = FontLoader.findFont(embeddedFonts, fontname, 12.0f, 4, Font.NORMAL);
                if (bf != null)
                    fallbackFonts.add(bf);
                else {
                    // A missing font is warned about once per JVM, however many instances are
                    // built.
                    if (!missingBackupFonts.containsKey(fontname)) {
                        log.warn("the backup font " + fontname + " is not installed on this system.");
                        missingBackupFonts.put(fontname, fontname);
                    }
                    // keep fallbackNames in step with fallbackFonts
                    fallbackNames.remove(index);
                    index--;
                }
            } catch (Exception e) {
                DebugException2.breakIfDebug();
                fallbackNames.remove(index);
                index--;
                log.warn("the backup font " + fontname + " threw an exception when loading. It is not used.", e);
            }
        }
    }

    /**
     * Existing entries are kept: the first map to supply a key wins, except where the stored value
     * is null.
     */
    public void addEmbeddedFonts(Map<String, BaseFont> embedFontMap) {
        embedFontMap.forEach((key, val) -> {
            if (embeddedFonts.get(key) == null) {
                embeddedFonts.put(key, val);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // After reset the fallback lists are empty, so substituteFont returns the requested name
        // unchanged; clearing the static zeroWidthWarned re-enables those warnings for every
        // instance.
        zeroWidthWarned.clear();
        embeddedFonts.clear();
        fallbackFonts.clear();
        fallbackNames.clear();
    }


    /**
     * Resolves an alias string to a basic font name
     *
     * @param fontName The font to resolve. This may be an alias or a true font.
     * @return fontName if not an alias, else the resolved font if an alias
     */
    public static String resolveAlias(String fontName) {
        // With no alias table every name passes through unchanged.
        if (fontAliases == null)
            return fontName;
        String rtn = fontAliases.get(fontName);
        if (rtn != null)
            return rtn;
        return fontName;
    }

    /**
     * Runs once per requested name; the warning lists every distinct name of the substitute and is
     * skipped when the substitute already carries the requested name.
     */
    private static void logSubstitution(String fontname, BaseFont bf) {
        if (postscriptNameCache.containsKey(fontname))
            return;

        postscriptNameCache.put(fontname, bf.getPostscriptFontName());

        if (matchesFont(fontname, bf))
            return;

        // not a direct match - list all names of the substituted font in the warning
        Map<String, String> allNames = new HashMap<String, String>();
        StringBuilder buf = new StringBuilder(bf.getPostscriptFontName() + ';');
        String[][] names = bf.getFullFontName();
        for (String[] name : names) {
            if (!allNames.containsKey(name[3])) {
                allNames.put(name[3], "");
                buf.append(name[3]).append(';');
            }
        }
        names = bf.getFamilyFontName();
        for (String[] name : names) {
            if (!allNames.containsKey(name[3])) {
                allNames.put(name[3], "");
                buf.append(name[3]).append(';');
            }
        }
        log.warn("The requested font '" + fontname + "' does not exist on this system. Substituting the font '" + buf + "'");
    }


    /**
     * Returns true if the passed name is the postscript name, a full name or a family name of the font.
     *
     * @param fontname The name to look for
     * @param baseFont The font to check
     * @return true if the font has that name
     */
    private static boolean matchesFont(String fontname, final BaseFont baseFont) {
        // All comparisons are exact and case-sensitive.
        if (fontname.equals(baseFont.getPostscriptFontName()))
            return true;

        String[][] names = baseFont.getFullFontName();
        for (String[] name : names) {
            if (name[3].equals(fontname))
                return true;
        }
        names = baseFont.getFamilyFontName();
        for (String[] name : names) {
            if (name[3].equals(fontname))
                return true;
        }
        return false;
    }

    /**
     * Returns true if the named font can be found by the PDF generation library.
     *
     * @param fontname The name of a font in the "standard" named form (such as "Georgia")
     * @return true if it was found
     */
    @Override
    public boolean isFontAvailable(String fontname) {
        // Size 12 and style 4 are fixed here; other sizes or styles are separate cache entries in
        // isFontInstalled.
        return isFontInstalled(fontname, 12.0f, 0, 4);
    }


    /**
     * Checks whether a font of that name AND style can be loaded. Substituted fonts are not counted, so the
     * loaded font is additionally checked to be the requested one. Results are cached.
     *
     * @param fontname The name of a font in the "standard" named form (such as "Georgia")
     * @return true if it was found
     */
    public static boolean isFontInstalled(String fontname, float fontsize, int fonttype, int style) {
        // The key holds all four arguments, e.g. "Georgia:12.0:0:4", built from the name before
        // alias resolution.
        String fullname = fontname + ':' + fontsize + ':' + fonttype + ':' + style;
        Boolean cachedResult = existsCache.get(fullname);
        if (cachedResult != null)
            return cachedResult.booleanValue();

        BaseFont fontWrapper;
        try {
            // if an alias, resolve to a real name
            fontname = resolveAlias(fontname);

            // FontFactory may return a substitute, which is why a returned font must also match by
            // name before it counts as installed.
            Font font = FontFactory.getFont(fontname, BaseFont.IDENTITY_H, false, fontsize, style);
            if (font != null && font.getBaseFont() != null) {
                fontWrapper = font.getBaseFont();
                if (matchesFont(fontname, fontWrapper)) {
                    existsCache.put(fullname, true);
                    return true;
                }
            }
        } catch (Exception noFont) {
        }
        // Failures and non-matching fonts are cached as false too, so a later call does not retry
        // the load.
        existsCache.put(fullname, false);
        return false;
    }

    /**
     * Return a TextLineBreaker instance that has not yet had setRuns() called.
     *
     * @return A new text block measurer
     */
    @Override
    public TextLineBreaker createTextBlock() {
        return new TextBlockMeasurer();
    }

    @Override
    public TextMetrics measureText(String text, String fontFamily, float sizeEmPts, int lineType)
            throws IOException, OutputLimitationException {
        // Math.abs keeps ascent, descent and leading non-negative whatever sign the font reports.
        BaseFont bf = FontLoader.loadFont(embeddedFonts, fontFamily, sizeEmPts, lineType, 0);
        TextMetrics tbl = new TextMetrics();
        tbl.setAscent(Math.abs(getAscent(bf, sizeEmPts, fontFamily)));
        tbl.setDescent(Math.abs(bf.getFontDescriptor(10, sizeEmPts)));
        tbl.setLeading(Math.abs(bf.getFontDescriptor(11, sizeEmPts)));
        tbl.setAdvance(bf.getWidthPoint(text, sizeEmPts));
        tbl.setCharacterCount(text.length());
        return tbl;
    }

    @Override
    public float measureWidth(String fontName, float fontSize, int fontType, int fontStyle, String text, boolean trim)
            throws IOException, OutputLimitationException {
        BaseFont bf = FontLoader.loadFont(embeddedFonts, fontName, fontSize, fontType, fontStyle);
        // trim removes only leading and trailing characters at or below a space.
        if (trim)
            text = text.trim();
        return bf.getWidthPoint(text, fontSize);
    }

    /**
     * Measures a block of text.
     */
    private class TextBlockMeasurer extends TextLineBreaker {

        /**
         * Sets the object to measure.
         *
         * @param arrItems The text and attributes to measure
         */
        @Override
        public void setRuns(ArrayList<TextFormats.FormatBase> arrItems) {
            // A new run list restarts measurement; the list is kept by reference, not copied.
            position = 0;
            runs = arrItems;

            // combine text into string - without topline formatting
            StringBuilder bufOriginal = new StringBuilder();
            StringBuilder bufForMeasurer = new StringBuilder();
            // Holds the latest FontFormat seen before each text run; null before the first one, so
            // all-caps is not applied there.
            TextFormats.FontFormat format = null;
            for (Iterator<TextFormats.FormatBase> it = runs.iterator(); it.hasNext(); ) {
                TextFormats.FormatBase itemOn = it.next();
                if (itemOn instanceof TextFormats.FontFormat) {
                    format = (TextFormats.FontFormat) itemOn;
                    continue;
                }

                if (!(itemOn instanceof TextFormats.TextRun))
                    continue;
                String textOn = ((TextFormats.TextRun) itemOn).getText();

                bufOriginal.append(textOn);

                // String.toUpperCase can change length ("ß" becomes "SS"), which would misalign
                // widths with positions; the per-char fallback keeps one char for each input char.
                if (format != null && format.isAllCaps()) {
                    String textUpperCase = textOn.toUpperCase();
                    if (textUpperCase.length() == textOn.length()) {
                        textOn = textUpperCase;  // include in string for measuring
                    } else {
                        // upper casing changed the length, so convert each character individually
                        StringBuilder buf = new StringBuilder();
                        for (int ind = 0; ind < textOn.length(); ind++) {
                            buf.append(Character.toUpperCase(textOn.charAt(ind)));
                        }
                        textOn = buf.toString();
                    }
                }

                // if topline format, the measurer will not recognize the character - so strip top byte
                for (int ind = 0; ind < textOn.length(); ind++) {
                    // Chars U+F000 to U+F0FF are measured as their low byte, e.g. U+F041 as 0x41;
                    // the length stays the same.
                    char ch = textOn.charAt(ind);
                    if ((ch & 0xFF00) == 0xF000)
                        bufForMeasurer.append((char) (ch & 0xFF));  // simply strip top byte
                    else
                        bufForMeasurer.append(ch);
                }
            }
            // fontName receives the unmodified joined text and text the measuring form; both have
            // the same length because every transform maps one char to one char.
            fontName = bufOriginal.toString();
            text = bufForMeasurer.toString();
            length = bufForMeasurer.length();
            // Null forces prepare to measure again for the new runs.
            charWidths = null;
        }

        /**
         * Measures the width of each character of the block of text.
         */
        @Override
        protected void prepare() throws IOException, OutputLimitationException {
            // Widths stay cached until the next setRuns.
            if (charWidths != null)
                return;

            charWidths = new float[length];
            TextFormats.FontFormat formatOn = null, formatPrev = null;
            int offsetEndFormatOn = 0;
            int indexAfterTextAfterFormat = 0;
            boolean checkFormat = true;
            int style;
            BaseFont bf = null;     // cached while the format does not change (font loading is heavy)
            BaseFont bfSmallCaps = null;     // cached while the format does not change (font loading is heavy)
            float fontsize = 0.0f;
            float bfFontSize = 0.0f;
            float scaling = 0.0f;
            float spacing = 0.0f;
            float blkWidth = 0.0f;
            StringBuilder blkStr = new StringBuilder();
            for (int posOn = 0; posOn < length; posOn++) {
                // Advances through the runs until the consumed text covers posOn; items other than
                // FontFormat are cast to TextRun, so the list may hold only these two types.
                while (offsetEndFormatOn <= posOn && indexAfterTextAfterFormat < runs.size()) {
                    TextFormats.FormatBase item = runs.get(indexAfterTextAfterFormat++);
                    if (item instanceof TextFormats.FontFormat) {
                        formatPrev = formatOn;
                        formatOn = (TextFormats.FontFormat) item;
                        checkFormat = true;
                    } else {
                        offsetEndFormatOn += ((TextFormats.TextRun) item).getText().length();
                    }
                }

                // the font can change between runs - so check it on each run of text - but only reload if a change
                if (checkFormat) {
                    // Font loading is heavy, so fonts reload only when name, size, bold, italic or
                    // type change, when small caps switches on, or on the first format.
                    if (bf == null || formatPrev == null || !formatOn.getFontName().equals(formatPrev.getFontName()) ||
                            (formatOn.isSmallCaps() && !formatPrev.isSmallCaps()) || formatOn.getFontSize() != formatPrev.getFontSize() || formatOn.isBold() != formatPrev.isBold() ||
                            formatOn.isItalic() != formatPrev.isItalic() || formatOn.getFontType() != formatPrev.getFontType()) {
                        style = 0;
                        if (formatOn.isBold())
                            style |= Font.BOLD;
                        if (formatOn.isItalic())
                            style |= Font.ITALIC;
                        // Format sizes are half-points: 24 gives a 12 pt font.
                        fontsize = formatOn.getFontSize() / 2.0f;
                        bf = FontLoader.loadFont(embeddedFonts, formatOn.getFontName(), fontsize, formatOn.getFontType(), style);
                        if (!formatOn.isSmallCaps()) {
                            bfFontSize = fontsize;
                            bfSmallCaps = null;
                        } else {
                            // Small caps uses a second, smaller font from scaleForScript, used
                            // only for lower-case letters.
                            bfFontSize = ElementChar.scaleForScript(formatOn.getFontSize()) / 2.0f;
                            bfSmallCaps = FontLoader.loadFont(embeddedFonts, formatOn.getFontName(), bfFontSize, formatOn.getFontType(), style);
                        }
                        // The running block width restarts whenever the font is reloaded.
                        blkWidth = 0.0f;
                        blkStr.delete(0, blkStr.length());
                    }
                    // Scaling is a percentage and spacing is in twentieths of a point: 110 gives
                    // 1.1, 20 gives 1 pt; both refresh on every format change even when the font
                    // is kept.
                    scaling = formatOn.getScaling() / 100.0f;
                    spacing = formatOn.getSpacing() / 20.0f;
                    checkFormat = false;
                }

                boolean gotIt = false;
                float width = 0.0f;
                // Arabic characters are replaced by their contextual form, which depends on
                // neighbouring text, before measuring.
                char charOn = text.charAt(posOn);

                // check if we have a glyph that should be slotted to a different point - it isn't part of the font
                if (ArabicShaper.FORMS_BY_CODE_POINT.containsKey((int) charOn))
                    charOn = ArabicShaper.shapeChar(charOn, posOn, text, formatOn.getFontName());


                // Letters, digits and high surrogates that measure zero get a substitute width:
                // the font size for a high surrogate, otherwise twice a space, e.g. a 3 pt space
                // gives 6 pt; scaling and spacing are not applied.
                boolean surrogate = Utilities.isSurrogateHigh(charOn);
                if (Character.isLetterOrDigit(charOn) || surrogate) {
                    width = bf.getWidthPoint(charOn, fontsize);
                    if (width <= 0.0f) {
                        // zero width: a high surrogate gets the font size, anything else twice the width of a space
                        width = blkWidth + (surrogate ? fontsize : bf.getWidthPoint(' ', fontsize) * 2.0f);
                        gotIt = true;
                        // Warns once per font name until reset clears the map.
                        if (!zeroWidthWarned.containsKey(formatOn.getFontName())) {
                            zeroWidthWarned.put(formatOn.getFontName(), formatOn.getFontName());
                            log.warn("font " + formatOn.getFontName() + " returns zero width for some glyphs. Using 2x width of space for those glyphs");
                        }
                    }
                }

                // the non-breaking hyphen is measured as the width of a space
                if (charOn == '\u2011') {
                    // The non-breaking hyphen U+2011 always measures as one space, overriding any
                    // width set above.
                    width = blkWidth + bf.getWidthPoint(' ', fontsize);
                    gotIt = true;
                }

                blkStr.append(charOn);
                if (!gotIt) {
                    float w;
                    if (!formatOn.isSmallCaps() || !Character.isLowerCase(charOn))
                        w = bf.getWidthPoint(charOn, fontsize);
                    else
                        w = bfSmallCaps.getWidthPoint(Character.toUpperCase(charOn), bfFontSize);

                    // Widths accumulate: with w 5, scaling 1.1 and spacing 0.5 the char adds 6.0
                    // to the running total.
                    width = blkWidth + ((w * scaling) + spacing);
                }
                // Each slot holds only this char's share of the running total.
                charWidths[posOn] = width - blkWidth;
                blkWidth = width;
            }
        }

        /**
         * Measures a string of text
         *
         * @param tblAll   Collects the ascent, descent and leading of the results of the method
         * @param formatOn The format of the text whose height we are measuring
         * @return The width of the dash - for hyphens
         */
        @Override
        protected float measureWidth(TextMetrics tblAll, TextFormats.FontFormat formatOn)
                throws IOException, OutputLimitationException {
            int style = 0;
            if (formatOn.isBold())
                style |= Font.BOLD;
            if (formatOn.isItalic())
                style |= Font.ITALIC;

            float fontsize = formatOn.getFontSize() / 2.0f;
            BaseFont bf = FontLoader.loadFont(embeddedFonts, formatOn.getFontName(), fontsize, formatOn.getFontType(), style);
            float widDash = bf.getWidthPoint('-', fontsize);

            // Keeps the largest ascent, descent and leading across calls, so one metrics object
            // can cover every format on a line; the dash width is returned for hyphenation.
            tblAll.setAscent(Math.max(tblAll.getAscent(), Math.abs(FontServiceImpl.this.getAscent(bf, fontsize, formatOn.getFontName()))));
            tblAll.setDescent(Math.max(tblAll.getDescent(), Math.abs(bf.getFontDescriptor(10, fontsize))));
            tblAll.setLeading(Math.max(tblAll.getLeading(), Math.abs(bf.getFontDescriptor(11, fontsize))));
            return widDash;
        }
    }

    private float getAscent(BaseFont bf, float fontSize, String fontName){
        float ascent = bf.getFontDescriptor(9, fontSize);
        // Only the exact name "Helvetica" gets 2 extra points of ascent.
        if(fontName.equals("Helvetica")){
            ascent += (float)2.0;
        }
        return ascent;
    }

    /**
     * Take an input string and returns the recommended fallback font if one is required
     * otherwise simply returns the input fontname
     *
     * @param name The name of the initial font down to see whether a fallback font needs to be used
     * @param text The text that is to be printed on and compared to the font
     * @return If a fallback font is needed, the fallback font name, else the input font name param
     */
    @Override
    public String substituteFont(String name, String text) {
        // No fallbacks exist on non-Windows systems without the property, when none loaded, or
        // after reset.
        if (fallbackFonts.size() == 0) {
            DebugException2.breakIfDebug();
            return name;
        }

        // if string contains only ascii character then just return original font. Fallback is not needed.
        boolean allAscii = true;
        for (int ind = 0; ind < text.length(); ind++) {
            char ch = text.charAt(ind);
            // Chars in U+F000 to U+F0FF count as ASCII, matching the low-byte handling in setRuns.
            if ((ch > 0x7F) && ((ch & 0xFF00) != 0xF000)) {
                allAscii = false;
                break;
            }
        }
        if (allAscii) {
            return name;
        }

        boolean allInFont = true;
        try {
            // get font
            BaseFont font = FontLoader.loadFont(embeddedFonts, name, 12.0f, 4, Font.NORMAL);

            //if the font contains all the chars we are good to go
            for (int ind = 0; ind < text.length(); ind += StringUtils.getSurrogatableLength(text, ind)) {
                // Steps by code point so a surrogate pair is checked as one character; ASCII is
                // assumed present in every font.
                int ch = StringUtils.getSurrogatableChar(text, ind);
                if (ch > 0x7F && !font.charExists(ch)) {
                    allInFont = false;
                    break;
                }
            }
            if (allInFont) {
                // no need for substitution, just return original font
                return name;
            }
            // count[i] is how many non-ASCII code points fallback font i can draw.
            int[] count = new int[fallbackFonts.size()];
            for (int ind = 0; ind < text.length(); ind += StringUtils.getSurrogatableLength(text, ind)) {
                int ch = StringUtils.getSurrogatableChar(text, ind);
                if (ch > 0x7F) {
                    for (int chk = 0; chk < count.length; chk++) {
                        if (fallbackFonts.get(chk).charExists(ch))
                            count[chk]++;
                    }
                }

            }

            int num = 0;
            String rtn = name;
            // The strict > keeps the first font on a tie; if no fallback has any of the
            // characters, the original name is returned.
            for (int chk = 0; chk < count.length; chk++) {
                if (count[chk] > num) {
                    num = count[chk];
                    rtn = fallbackNames.get(chk);
                }
            }
            return rtn;
        } catch (Exception e) {
            // should not happen, return original font
            DebugException2.breakIfDebug();
            // Any failure while loading or checking fonts leaves the requested font in use.
            return name;
        }
    }


}
