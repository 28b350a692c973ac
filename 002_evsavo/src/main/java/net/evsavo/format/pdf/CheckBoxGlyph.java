package net.evsavo.format.pdf;

import com.itextpdf.text.pdf.BaseFont;

/**
 * The glyph of a custom check box and the font it is drawn with, as CheckBoxFonts names it; the
 * same as FontEntry.
 */
public class CheckBoxGlyph extends FontEntry
{
    public CheckBoxGlyph(String text, BaseFont font)
    {
        super(text, font);
    }
}
