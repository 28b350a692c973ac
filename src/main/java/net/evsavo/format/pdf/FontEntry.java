/*
 * Pairs a run of text with the base font chosen to draw it; both values are set only by the
 * constructor and are read through getters.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.pdf.BaseFont;

public class FontEntry
{
    private String text;
    private BaseFont font;

    public FontEntry(String text, BaseFont font)
    {
        this.text = text;
        this.font = font;
    }

    public String getText()
    {
        return text;
    }

    public BaseFont getFont()
    {
        return font;
    }
}
