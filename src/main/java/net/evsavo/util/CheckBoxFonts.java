/*
 * Helpers for drawing custom checkbox symbols in PDF output with iText. Each checkbox method takes
 * the symbol from the box's text and pairs it with a font, returning null when there is no text or
 * the default checked-box character is used. The font is looked up with FontFactory by the name of
 * the first ElementChar in the owning paragraph, using Identity-H encoding. A content-control box
 * with no paragraph uses the font of the form's own character instead.
 */
package net.evsavo.util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.pdf.BaseFont;

import java.awt.Color;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.content_control.ElementContentControlCheckBox;
import net.evsavo.format.pdf.FontEntry;

public class CheckBoxFonts {
    public static final char CHECKED_BOX = '\u2612';

    /**
     * Copies the red, green, blue and alpha channels one to one, so transparency is kept.
     */
    public static BaseColor toBaseColor(Color javaColor) {
        return new BaseColor(
                javaColor.getRed(),
                javaColor.getGreen(),
                javaColor.getBlue(),
                javaColor.getAlpha()
        );
    }

    public static FontEntry checkBoxFont(IElementFormCheckBox form) {
        if (!(form instanceof ElementContentControlCheckBox))
            return null;
        ElementContentControlCheckBox checkForm = (ElementContentControlCheckBox) form;
        String text = checkForm.getBoxText();
        if (text == null) { // is there a custom checkbox?
            return null;
        }
        // Only the first character is used, so the text must be non-empty.
        char symbol = text.charAt(0);
        if (symbol == CHECKED_BOX) { // in case the template didn't use the default
            return null;
        }
        BaseFont font = null;
        if (((ElementContentControlCheckBox) form).hasParagraph()) {
            // use the font of the first character in the paragraph
            ElementPara para = ((ElementContentControlCheckBox) form).getParagraph();
            // If the paragraph holds no ElementChar, font stays null and the entry is built with a
            // null font.
            for (Element e : para.getListBody()) {
                if (e instanceof ElementChar) {
                    font = FontFactory.getFont(((ElementChar) e).getFontName(), "Identity-H").getBaseFont();
                    break;
                }
            }
        } else {
            // use the form's font
            ElementChar ch = form.getChar();
            font = FontFactory.getFont(ch.getFontName(), "Identity-H").getBaseFont();
        }
        return new FontEntry(String.valueOf(symbol), font);
    }

    public static FontEntry textCheckBoxFont(ElementText checkbox) {
        String text = checkbox.getText();
        if (text == null) { // is there a custom checkbox?
            return null;
        }
        char symbol = text.charAt(0);
        if (symbol == CHECKED_BOX) { // in case the template didn't use the default
            return null;
        }
        BaseFont font = null;

        // The checkbox's parent must be a paragraph; any other parent fails this cast.
        ElementPara para = (ElementPara) checkbox.getParent();
        for (Element e : para.getListBody()) {
            if (e instanceof ElementChar) {
                font = FontFactory.getFont(((ElementChar) e).getFontName(), "Identity-H").getBaseFont();
                break;
            }
        }
        return new FontEntry(String.valueOf(symbol), font);
    }
}
