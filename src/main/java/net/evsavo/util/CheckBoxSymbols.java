/*
 * Turns the first character of a check box's text into a FontEntry that pairs the symbol with a
 * base font. The font comes from the first character run of the enclosing paragraph. When the
 * symbol is the checked-box character, the result is null. Also converts AWT colors to iText
 * colors, channel by channel.
 */
package net.evsavo.util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.pdf.BaseFont;

import java.awt.Color;
import java.util.Iterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.content_control.ElementContentControlCheckBox;
import net.evsavo.format.pdf.FontEntry;

public class CheckBoxSymbols {
    /**
     * Ballot-box-with-X character; text starting with it yields null instead of a symbol entry.
     */
    public static final char CHECKED_BOX_CHAR = '\u2612';

    public static BaseColor toBaseColor (Color javaColor) {
        return new BaseColor(javaColor.getRed(), javaColor.getGreen(), javaColor.getBlue(),
                javaColor.getAlpha());
    }

    /**
     * Only content-control check boxes are handled; any other form, or null box text, gives null.
     */
    public static FontEntry symbolFromFormCheckBox (IElementFormCheckBox form) {
        if (!(form instanceof ElementContentControlCheckBox))
            return null;

        ElementContentControlCheckBox checkForm = (ElementContentControlCheckBox) form;
        String text = checkForm.getBoxText();
        if (text == null)
            return null;

        // The box text must be non-empty here, since charAt(0) throws on an empty string.
        char symbol = text.charAt(0);
        if (symbol == CHECKED_BOX_CHAR)
            return null;

        // use the font of the first character run in the paragraph, else the form's own font
        BaseFont font = null;
        if (((ElementContentControlCheckBox) form).hasParagraph()) {
            ElementPara para = ((ElementContentControlCheckBox) form).getParagraph();
            // Stops at the first ElementChar; if the paragraph has none, font stays null and the
            // entry carries a null font.
            for (Element e: para.getListBody()) {
                if (e instanceof ElementChar) {
                    // Identity-H is iText's horizontal Unicode encoding, so the font can render
                    // any Unicode symbol.
                    font = FontFactory.getFont(((ElementChar) e).getFontName(), "Identity-H").getBaseFont();
                    break;
                }
            }
        } else {
            font = FontFactory.getFont(form.getChar().getFontName(), "Identity-H").getBaseFont();
        }
        return new FontEntry(String.valueOf(symbol), font);
    }

    public static FontEntry symbolFromTextElement (ElementText checkbox) {
        String text = checkbox.getText();
        if (text == null)
            return null;

        char symbol = text.charAt(0);
        if (symbol == CHECKED_BOX_CHAR)
            return null;

        BaseFont font = null;
        // The cast requires the text element's parent to be a paragraph.
        ElementPara para = (ElementPara) checkbox.getParent();
        for (Element e : para.getListBody())
            if (e instanceof ElementChar) {
                font = FontFactory.getFont(((ElementChar) e).getFontName(), "Identity-H").getBaseFont();
                break;
            }
        return new FontEntry(String.valueOf(symbol), font);
    }

}
