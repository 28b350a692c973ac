package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;

/**
 * FontService measures the width of text in a variety of fonts or font characteristics.
 */
public interface FontService {
    /**
     * Interface fields are implicitly public static final, so all three modes are constants
     * whether or not final is written.
     */
    final int MODE_NONE=0;
    int MODE_SINGLE=1;
    int MODE_MULTI=2;


    public abstract TextMetrics measureText(String text, String fontFamily, float sizeEmPts, int lineType)
            throws IOException, OutputLimitationException;

    public abstract float measureWidth(String fontName, float fontSize, int fontType, int fontStyle, String text, boolean trim)
            throws IOException, OutputLimitationException;


    /**
     * Return a TextLineBreaker instance that has not yet had setRuns() called.
     *
     * @return The text layout instance
     */
    public TextLineBreaker createTextBlock();

    public String substituteFont(String name, String text);

    public void reset();

    public boolean isFontAvailable(String fontname);
}
