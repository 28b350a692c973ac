/*
 * Models a Word check box content control whose state is kept in three places: the checked field,
 * the w14:checkbox/w14:checked value in the sdtPr XML, and the box character in the body. The
 * constructor reads the state from the XML, and setChecked writes all three. layoutOn turns the
 * base layout rectangle into a square box. Every copy route ends in copyCheckBox, so a copy stays
 * a check box with the same checked state.
 */
package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * A check box content control.
 */
public class ElementContentControlCheckBox extends ElementContentControlForm implements IElementFormCheckBox {
    /**
     * If true, it is checked.
     */
    private boolean checked;

    /**
     * Create an element for the given document part
     *
     * @param mode     the mode this is in.
     * @param sdtPr    the properties XML of the content control.
     * @param sdtEndPr the end properties XML of the content control.
     * @param body     the body of the content control.
     */
    public ElementContentControlCheckBox(int mode, String sdtPr, String sdtEndPr, ListBody body) {
        super(mode, sdtPr, sdtEndPr, body);
        // If any element or attribute below is missing, or parsing throws, checked keeps its
        // default of false.
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement2 eleSdtPr = (XmlElement2) doc.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr");
            if(eleSdtPr == null)
                return;
            XmlElement2 eleChecked = (XmlElement2) eleSdtPr.selectSingleNodeWithNamespace("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "//w14:checkbox/w14:checked");
            if(eleChecked == null)
                return;
            String checkedText = eleChecked.getAttributeValue("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml");
            if(checkedText == null || checkedText.length() == 0)
                return;
            // Case and surrounding spaces are ignored, so " TRUE " and "On" count as checked,
            // while "0", "off" or any other text leave it unchecked.
            checkedText = checkedText.trim().toLowerCase();
            checked = checkedText.equals("1") || checkedText.equals("on") || checkedText.equals("true");
        }
        catch(Exception ex) {
            DebugException2.breakIfDebug();
        }
    }

    /**
     * @param src the element to copy
     */
    public ElementContentControlCheckBox(ElementContentControlCheckBox src, int copyBody) {
        super(src, copyBody);
        checked = src.checked;

    }

    /**
     * copyProps is ignored; only copyBody reaches the copy constructor.
     */
    public ElementContentControlCheckBox copyCheckBox(int copyProps, int copyBody) {
        return new ElementContentControlCheckBox(this, copyBody);
    }

    @Override
    public RectangleInt layoutOn(ElementLine line) {
        RectangleInt rect = super.layoutOn(line);
        if (rect == null)
            return null;

        // The first ElementChar anywhere in the body sets both sides to its effective font size
        // times 10. A size of 24 gives a 240 by 240 box at the base rectangle's x and y.
        DocIterator it = new DocIterator(body);
        while (it.hasNext()) {
            Element element = it.advance();
            if (element instanceof ElementChar) {
                ElementChar chr = (ElementChar) element;
                int height = (chr.getEffectiveFontSize() * 10);
                rect.height = height;
                rect.width = height;
                return rect;
            }
        }

        if (rect.width < rect.height) {
            // make the box square
            rect.width = rect.height;
            return rect;
        }
        else {
            // make it square, centered vertically
            int xtra = rect.width - rect.height;
            rect.y -= xtra / 2;
            rect.height += xtra;
            return rect;
        }

    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        // The field is set before the XML work, so it keeps the new state even if the update below
        // throws and is caught.
        checked = isChecked;

        try {
            XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement2 elemSdtPr = (XmlElement2) xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:sdtPr");
            XmlElement2 elemCheckBox = (XmlElement2) elemSdtPr.selectSingleNodeWithNamespace("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
            if (elemCheckBox == null) {
                DebugException2.breakIfDebug();
                // A missing checkbox or checked element is created so that the value can be
                // written.
                elemCheckBox = elemSdtPr.addElement("http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
            }

            XmlElement2 elemChecked = (XmlElement2) elemCheckBox.selectSingleNodeWithNamespace("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checked");
            if (elemChecked == null) {
                DebugException2.breakIfDebug();
                elemChecked = elemCheckBox.addElement("http://schemas.microsoft.com/office/word/2010/wordml", "w14:checked");
            }
            else if (elemChecked.hasAttribute("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml"))
                elemChecked.removeAttribute("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml");

            // "1" and "0" are values the constructor reads back as checked and unchecked.
            elemChecked.addAttribute("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml", isChecked ? "1" : "0");

            // The edited XML replaces sdtPr, so later parses and copies see the new state.
            sdtPr = xml.toXmlString(false);

            // and see if we need to change the content
            boolean setBody = false;
            // Checked shows a ballot box with X, unchecked an empty ballot box. Only top-level
            // body elements are scanned for the text to change.
            String boxText = isChecked ? "\u2612" : "\u2610";
            for(ListIterator it = body.listIterator(); it.hasNext();) {
                Element elemOn = (Element) it.next();
                if (elemOn instanceof ElementText) {
                    ((ElementText)elemOn).setText(boxText);
                    // Only the first ElementText is rewritten. The body is then trimmed starting
                    // right after the text run.
                    int index = it.nextIndex();
                    // nextIndex is the position just after the text. A body of four elements with
                    // the text at 1 loses elements 2 and 3. The loop breaks at once, so the
                    // iterator is not used after the list changes.
                    DebugException2.breakIf(body.size() > index);
                    while(body.size() > index)
                        body.removeAt(index);
                    setBody = true;
                    break;
                }
            }

            if(!setBody) {
                // we did not find anything - somehow we lost the box
                DebugException2.breakIfDebug();
                // If the body has no text element, a new one holding the box character is
                // appended.
                body.append(new ElementText(boxText));
            }

        }
        catch(Exception ext) {
            DebugException2.breakIfDebug();
        }
    }

    /**
     * Gets the text that goes in the box. I assume (as an optimization) that if there is just a single
     * ElementText element and its one character (1 length), that it is the box.
     *
     * @return the character for the box (as a one char string)
     */
    public String getBoxText() {
        // Top-level elements are checked in order. The first ElementText or ElementPara whose text
        // is exactly one character is returned, and null comes back if none has one.
        for (int i=0; i<getListBody().size(); i++) {
            Element e = getListBody().get(i);
            if (e instanceof ElementText && ((ElementText)e).getText().length() == 1)
                return ((ElementText)e).getText();
            if (e instanceof ElementPara && ((ElementPara)e).getPlainText().length() == 1)
                return ((ElementPara)e).getPlainText();
        }
        return null;
    }

    /**
     * Looks only at top-level body elements, as getParagraph does; getParagraph returns the first
     * paragraph or null.
     */
    public boolean hasParagraph() {
        for (Iterator iterator = getListBody().iterator(); iterator.hasNext();) {
            Element elem = (Element) iterator.next();
            if (elem instanceof ElementPara)
                return true;
        }
        return false;
    }

    public ElementPara getParagraph() {
        for (Iterator iterator = getListBody().iterator(); iterator.hasNext();) {
            Element elem = (Element) iterator.next();
            if (elem instanceof ElementPara)
                return (ElementPara) elem;
        }
        return null;
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public ElementContentControlForm copyForm(int i1, int i2) {
        return copyCheckBox(i1, i2);
    }

    /**
     * copy and duplicate are overridden as well as copyForm, so every copy path builds a check
     * box.
     */
    @Override
    public ElementContentControl copy(int i1, int i2) {
        return copyCheckBox(i1, i2);
    }

    @Override
    public Element duplicate(int i1, int i2) {
        return copyCheckBox(i1, i2);
    }
}
