package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlNode;

/**
 * A combo box content control. entries holds the list items' display texts, and selectedIndex is
 * the entry matching the body's text, or -1.
 */
public class ElementContentControlComboBox extends ElementContentControlForm implements IElementFormDropDown {
    protected String[] entries;

    protected int selectedIndex;

    /**
     * Create an element for the given document part
     *
     * @param mode     the mode this is in.
     * @param sdtPr    document part for this part, all the props (if any)
     * @param sdtEndPr document part for this end part, all the props (if any)
     * @param body     the body of the content control.
     */
    public ElementContentControlComboBox(int mode, String sdtPr, String sdtEndPr, ListBody body) {
        super(mode, sdtPr, sdtEndPr, body);
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlNodeList ndListEntries = doc.selectNodesWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:comboBox/w:listItem");
            if(ndListEntries != null) {
                entries = new String[ndListEntries.size()];

                int index = 0;
                for (Iterator it = ndListEntries.iterator(); it.hasNext(); ) {
                    XmlElement2 entryEle = (XmlElement2) it.next();

                    // displayText is preferred and value is the fallback. If both are missing the
                    // entry stays null, and the match loop below then throws and the catch empties
                    // the list.
                    String value = entryEle.getAttributeValue("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    if (value == null)
                        value = entryEle.getAttributeValue("w:value", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

                    entries[index++] = value;
                }
            }
            else
                entries = new String[0];

            selectedIndex = -1;

            String selected = "";
            // Every text run in the body is joined, so a selection split across runs still matches
            // one entry.
            for (DocIterator di = new DocIterator(body); di.hasNext(); ) {
                Element element = di.advance();
                if (element instanceof ElementText) {
                    ElementText text = (ElementText) element;
                    selected += text.getText();
                }
            }

            for (int ind = 0; ind < entries.length; ind++) {
                // The first exact, case-sensitive match wins, so duplicate entries always select
                // the lower index.
                if (entries[ind].equals(selected)) {
                    selectedIndex = ind;
                    break;
                }
            }
        }
        catch(Exception ex) {
            DebugException2.breakIfDebug();
            entries = new String[0];
        }
    }

    /**
     * @param src the element to copy
     */
    public ElementContentControlComboBox(ElementContentControlComboBox src, int copyBody) {
        super(src, copyBody);
        // The copy shares the same entries array as its source.
        entries = src.entries;
        selectedIndex = src.selectedIndex;
    }

    public ElementContentControlComboBox copyComboBox(int copyProps, int copyBody) {
        return new ElementContentControlComboBox(this, copyBody);
    }

    public int getDefaultIndex() {
        return -1;  // not used for a combo box.
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Like the drop down form field, this returns the selected index, which the renderers take as
     * the index to show.
     */
    @Override
    public int getItemCount() {
        return selectedIndex;
    }

    @Override
    public String[] getItems() {
        return entries;
    }

    /**
     * Sets the items in the combo box. This will also be persisted in the XML.
     * This does not change the currently selected index.
     *
     * @param entries a String {} of menu strings.
     */
    @Override
    public void setItems(String[] entries) {
        this.entries = entries;

        // update the list items in the sdtPr XML: sdtPr/comboBox/listItem (or dropDownList).
        try {
            XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement2 elemSdtPr = (XmlElement2) xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:sdtPr");
            // Items are written under w:comboBox (w:dropDownList for a drop-down list), which is
            // created if missing, where the constructor reads them.
            String listName = this instanceof ElementContentControlDropDownList ? "w:dropDownList" : "w:comboBox";
            XmlElement2 elemDropDownList = (XmlElement2) elemSdtPr.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", listName);
            if (elemDropDownList == null) {
                DebugException2.breakIfDebug();
                elemDropDownList = elemSdtPr.addElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", listName);
            }

            // clear out old entries
            XmlNodeList list = elemDropDownList.getElements();
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                XmlNode node = (XmlNode) it.next();
                // The match is against the node name "listItem" with no prefix. Whether prefixed
                // items match depends on what getName returns.
                if (node.getName().equals("listItem"))
                    node.detach();
            }

            // add new ones in
            for (int ind = 0; ind < entries.length; ind++) {
                XmlElement2 elemListEntry = elemDropDownList.addElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:listItem");
                // Each entry is used for both displayText and value.
                elemListEntry.addAttribute("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", entries[ind]);
                elemListEntry.addAttribute("w:value", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", entries[ind]);
            }
            sdtPr = xml.toXmlString(false);
        }
        catch(Exception ext) {
            DebugException2.breakIfDebug();
        }
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public RectangleInt layoutOn(ElementLine line) {
        RectangleInt rect = super.layoutOn(line);
        if (rect == null)
            return null;
        // The base height is scaled by 1.25; for example, 240 becomes 300. A body with no text
        // makes the base return null, which is passed on as is.
        rect.height = (int)((float)rect.height * 1.25f);

        ElementText text = null;
        ElementChar chrOn = null;
        for(DocIterator di = new DocIterator(body); di.hasNext(); ) {
            Element element = di.advance();
            if (element instanceof ElementChar)
                chrOn = (ElementChar) element;
            else if (element instanceof ElementText) {
                if(text == null)
                    text = (ElementText) element;
                else {
                    ElementText t = (ElementText) element;
                    if(t.getWidth() > text.getWidth())
                        text = t;
                }
            }
        }

        // The widest text run gives both the per-character width and a starting length, which
        // grows to the longest entry.
        int longest = text == null ? 0 : text.getBuffer().length();
        for (int ind = 0; ind < entries.length; ind++)
            longest = Math.max(longest, entries[ind].length());

        if(text == null) {
            // not sure this happens, but it sure feels like a reasonable backup.
            DebugException2.breakIfDebug();
            rect.width = Math.max(rect.width, longest * 80);    // 80 is a guess for the width of a char.
            rect.width += 360;
        }
        else {
            float charWidth;
            // Per-character width comes from the widest run when possible. Otherwise it is the
            // font size times about 4.86, or a fixed 144 when there is no character element
            // either.
            if(text.getWidth() > 0 && text.getBuffer().length() > 0)
                charWidth = (float) text.getWidth() / text.getBuffer().length();
            else if(chrOn == null) {
                DebugException2.breakIfDebug();
                charWidth = 144.0F;     // a guess for the width of a char.
            }
            else charWidth = chrOn.getEffectiveFontSize() * 4.8636365F;
            
            // For example, 10 characters at 100 each give 1000 + 36 + 360 + 36 = 1432.
            rect.width = ((int) (longest * charWidth)) + 36;    // 36 - small right arrow edge
            rect.width += 360;
            rect.width += 36;       // pad a little
        }
        return rect;
    }

    @Override
    public ElementContentControlForm copyForm(int i1, int i2) {
        return copyComboBox(i1, i2);
    }

    @Override
    public ElementContentControl copy(int i1, int i2) {
        return copyComboBox(i1, i2);
    }

    @Override
    public Element duplicate(int i1, int i2) {
        return copyComboBox(i1, i2);
    }
}
