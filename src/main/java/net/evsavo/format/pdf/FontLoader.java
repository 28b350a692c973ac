/*
 * Resolves a requested font name, size, family type and style to an iText BaseFont, caching
 * results in a map that each caller supplies. loadFont first calls findFont, which applies the
 * optional font.map renaming and asks FontFactory for the font. If that fails, loadFont falls back
 * to a built-in Courier, Helvetica, Times or Symbol font. Three static maps are shared by all
 * callers across threads: fonts known to be missing, standard fonts that only load with CP-1252,
 * and requested names already checked for substitution. Each of these makes a repeated failure or
 * warning happen once per process.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.pdf.BaseFont;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.EvsavoReports;

public class FontLoader {


    /**
     * Stays null when the font.map property is empty or absent, which mapFontName treats as no
     * renaming.
     */
    private static Map<String, String> fontMapping;

    /**
     * Keys are requested font names; an entry means registerFontNames has already compared that
     * name and will not warn for it again.
     */
    private static Map<String, String> postscriptNames = new ConcurrentHashMap<>();
    /**
     * Built-in font names that failed with identity encoding, so later loads go straight to
     * CP-1252 instead of failing first.
     */
    private static Map<String, String> cp1252Fonts = new ConcurrentHashMap<>();
    /**
     * Mapped font names that FontFactory could not supply; findFont skips the lookup for these.
     */
    private static Map<String, String> missingFonts = new ConcurrentHashMap<>();
    private static Log log = Log.getLogger(FontLoader.class);


    static {
        // The property holds entries such as "Arial=Liberation Sans;Courier New=Liberation Mono".
        // Each entry must contain '=', because indexOf returns -1 otherwise and substring(0, -1)
        // throws during class initialization.
        String allMapping = SystemProperties.Props.getString("font.map");
        if (allMapping != null && allMapping.length() > 0) {
            fontMapping = new ConcurrentHashMap<>();
            StringTokenizer tok = new StringTokenizer(allMapping, ";");
            while (tok.hasMoreTokens()) {
                String font = tok.nextToken();
                int eq = font.indexOf('=');
                fontMapping.put(font.substring(0, eq).trim(), font.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Returns null, without throwing, when the font is unavailable; loadFont relies on this to
     * choose its fallback.
     */
    public static BaseFont findFont(Map<String, BaseFont> fontCache, String fontname, float fontsize, int fonttype, int style) {
        // Cache key built from all four arguments, for example "Arial:10.0:4:1" for Arial at 10
        // points, type 4, bold. The key uses the unmapped name.
        String fullname = fontname + ':' + fontsize + ':' + fonttype + ':' + style;
        if (fontCache.containsKey(fullname))
            return fontCache.get(fullname);

        // Mapping happens after the cache check, so the cache is keyed by what callers ask for,
        // not by the substitute name.
        fontname = mapFontName(fontname);
        try {
            if (!missingFonts.containsKey(fontname)) {
                Font font = FontFactory.getFont(fontname, BaseFont.IDENTITY_H, false, fontsize, style);
                if (font != null) {
                    BaseFont _bf = font.getBaseFont();
                    // Some fonts come back without a BaseFont; then an entry stored under the
                    // shorter key "name:style" is used if the cache has one.
                    if (_bf == null)
                        _bf = fontCache.get(fontname + ":" + style);
                    if (_bf != null) {
                        _bf.correctArabicAdvance();

                        registerFontNames(fontname, _bf);

                        fontCache.put(fullname, _bf);

                        return _bf;
                    }
                }
                // Reached when FontFactory returned no font or no base font was found; the name is
                // marked so later calls skip the lookup.
                missingFonts.put(fontname, fontname);
            }
        }
        catch (Exception e) {
            missingFonts.put(fontname, fontname);
        }

        return null;
    }

    /**
     * Unlike findFont, this never returns null: it either returns a font or throws
     * OutputLimitationException after both encodings fail.
     */
    public static BaseFont loadFont(Map<String, BaseFont> fontCache, String fontname, float fontsize, int fonttype, int style)
            throws IOException, OutputLimitationException {

        BaseFont _bf = findFont(fontCache, fontname, fontsize, fonttype, style);
        if (_bf != null)
            return (_bf);

        String ext = "";
        String timesExt = "";
        // Only plain bold, italic and bold-italic change the suffix; any other style value, such
        // as underline, keeps the regular face.
        switch (style) {
            case Font.BOLD:
                timesExt = "-Bold";
                ext = "-Bold";
                break;

            case Font.ITALIC:
                ext = "-Oblique";
                timesExt = "-Italic";
                break;

            case Font.BOLDITALIC:
                ext = "-BoldOblique";
                timesExt = "-BoldItalic";
                break;
        }

        String internalName;
        // Examples: type 6 with italic gives "Times-Italic", type 4 with italic gives
        // "Helvetica-Oblique", and type 7 always gives "Symbol" whatever the style.
        switch (fonttype) {
            case 3: // monospace
                internalName = "Courier" + ext;
                break;

            case 4: // sans serif
                internalName = "Helvetica" + ext;
                break;

            case 6: // serif
                if (timesExt.length() > 0)
                    internalName = "Times" + timesExt;
                else
                    internalName = "Times-Roman";
                break;

            case 7: // symbol
                internalName = "Symbol";
                break;

            default:
                internalName = "Helvetica" + ext;
                break;
        }

        // Same key format as in findFont, so a later call with the same arguments returns this
        // fallback from the cache at its first check.
        String fullname = fontname + ':' + fontsize + ':' + fonttype + ':' + style;

        try {
            BaseFont baseFont;

            if (cp1252Fonts.containsKey(internalName))
                baseFont = createBaseFont(internalName, BaseFont.CP1252, false);
            else
                baseFont = createBaseFont(internalName, BaseFont.IDENTITY_H, false);

            registerFontNames(fontname, baseFont);

            fontCache.put(fullname, baseFont);

            return baseFont;
        }
        catch (Exception ex) {
            try {
                BaseFont baseFont = createBaseFont(internalName, BaseFont.CP1252, false);

                registerFontNames(fontname, baseFont);

                fontCache.put(fullname, baseFont);

                if (!cp1252Fonts.containsKey(internalName)) {
                    cp1252Fonts.put(internalName, internalName);
                    log.warn("The requested font '" + internalName
                            + "' cannot use identity mapping. Using CP-1252 mapping. This is fine for European text but can be problematic for Asian text.");
                }
                return baseFont;
            }
            catch (DocumentException de) {
                String msg;
                // Holding the class lock keeps the log entry and the standard-error copy of the
                // message together when several threads fail at once.
                synchronized (FontLoader.class) {
                    msg = EvsavoReports.getResource("error.itextAsian.$", System.getProperty("java.class.path"));
                    log.fatal(msg, de);
                    System.err.println(msg);
                }

                throw new OutputLimitationException(4, msg, de);
            }
        }
    }

    private static BaseFont createBaseFont(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        BaseFont bf = BaseFont.createFont(name, encoding, embedded);
        bf.correctArabicAdvance();
        return bf;
    }


    static String mapFontName(String fontName) {
        if (fontMapping == null)
            return fontName;

        String rtn = fontMapping.get(fontName);
        if (rtn != null)
            return rtn;

        return fontName;
    }

    /**
     * Logs a substitution warning only when the requested name matches none of the loaded font's
     * PostScript, full or family names. In iText's name arrays, index 3 holds the name string.
     */
    private static void registerFontNames(String fontname, BaseFont bf) {
        if (postscriptNames.containsKey(fontname))
            return;

        postscriptNames.put(fontname, bf.getPostscriptFontName());

        if (fontname.equals(bf.getPostscriptFontName()))
            return;

        String[][] names = bf.getFullFontName();
        for (String[] name : names) {
            if (name[3].equals(fontname))
                return;
        }

        names = bf.getFamilyFontName();
        for (String[] name : names)
            if (name[3].equals(fontname))
                return;

        // Collects each distinct name once for the warning text, PostScript name first, then full
        // names and family names, each followed by ';'.
        Map<String, String> allNames = new HashMap<>();
        StringBuilder buf = new StringBuilder(bf.getPostscriptFontName() + ';');
        names = bf.getFullFontName();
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

        log.warn("The requested font '" + fontname + "' does not exist on this system. Substituting the font '"
                + buf + "'");

    }
}
