/*
 * Wraps a FontServiceImpl built from report properties and forwards each font substitution,
 * availability check, text measurement, layout and embedded-font call to it. The static
 * isInternalLineBreak chooses between internal and external line breaking from the platform, with
 * an optional string override.
 */
package net.evsavo.xmlreport;

import com.itextpdf.text.pdf.BaseFont;

import java.io.IOException;
import java.util.Map;

import net.evsavo.env.Log;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;

/**
 * Measure fonts so can draw grids around text, align it, do line breaks.
 */
public class FontMeasurer {
    public static final int MODE_NONE = 0;
    public static final int MODE_PRIMARY = 1;
    public static final int MODE_SECONDARY = 2;


    private FontServiceImpl engine;
    private static Log LOG = Log.getLogger(FontMeasurer.class);

    /**
     * Shared instance whose engine is built from a fresh default ReportProperties.
     */
    public static final FontMeasurer DEFAULT = new FontMeasurer(0, null);

    /**
     * Return true if should use internal line break.
     *
     * @return the true if to use internal, false if use External
     */
    public static boolean isInternalLineBreak(String lineBrk) {
        // Default is internal on Android or on any platform that is not JSharp, so external is
        // chosen only on non-Android JSharp.
        boolean useInternal = SystemWrapper.isAndroid() || !SystemWrapper.isJSharp();

        // Only the exact lowercase strings "internal" and "external" override the platform
        // default; null, empty or any other value keeps it.
        if (lineBrk != null && lineBrk.length() > 0) {
            if (lineBrk.equals("internal"))
                useInternal = true;
            else if (lineBrk.equals("external"))
                useInternal = false;
        }

        return useInternal;
    }


    public FontMeasurer(int mode, ReportProperties properties) {
        // A null properties argument falls back to a new ReportProperties, so the engine is always
        // built from a non-null set.
        properties = properties != null ? properties : new ReportProperties();

        engine = new FontServiceImpl(properties);

    }

    public void reset() {
        engine.reset();
    }

    /**
     * Asks the engine for the font to use in place of fontName for this text.
     */
    public String mapFontName(String fontName, String text) {
        return engine.substituteFont(fontName, text);
    }

    public TextLineBreaker getLayout() {
        return engine.createTextBlock();
    }

    public TextMetrics layoutText(String str, String FontFamily, float fFontSize, int iStyle) throws IOException, OutputLimitationException {
        return engine.measureText(str, FontFamily, fFontSize, iStyle);
    }

    public float measureText(String fontName, float fontSize, int fontType, int style, String str, boolean trim) throws IOException, OutputLimitationException {
        return engine.measureWidth(fontName, fontSize, fontType, style, str, trim);
    }

    public Boolean isFontAvailable(String FontFamily) {
        return engine.isFontAvailable(FontFamily);
    }

    /**
     * Adds the given name-to-BaseFont entries to the engine's embedded fonts.
     */
    public void setEmbedFontMap(Map<String, BaseFont> embedFontMap) {
        engine.addEmbeddedFonts(embedFontMap);
    }
}
