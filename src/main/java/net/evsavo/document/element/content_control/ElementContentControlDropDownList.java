/*
 * Models a Word drop-down list content control as a combo box whose items come from w:dropDownList
 * instead of w:comboBox. The parent constructor runs first and fills entries and selectedIndex
 * from any w:comboBox items. This constructor then replaces both from the w:dropDownList items.
 * For this class the parent's setItems writes to w:dropDownList, so the items it saves are the
 * ones read here.
 */
package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;

public class ElementContentControlDropDownList extends ElementContentControlComboBox {
    /**
     * Create an element for the given document part
     *
     * @param mode     the mode this is in.
     * @param sdtPr    document part for this part, all the props (if any)
     * @param sdtEndPr document part for this end part, all the props (if any)
     * @param body     the body of the content control.
     */
    public ElementContentControlDropDownList(int mode, String sdtPr, String sdtEndPr, ListBody body) {
        super(mode, sdtPr, sdtEndPr, body);
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlNodeList ndListEntries = doc.selectNodesWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:dropDownList/w:listItem");
            if(ndListEntries != null) {
                entries = new String[ndListEntries.size()];

                int index = 0;
                for (Iterator it = ndListEntries.iterator(); it.hasNext(); ) {
                    XmlElement2 entryEle = (XmlElement2) it.next();
                    // Only w:displayText is read, with no fallback to w:value as in the parent. A
                    // missing attribute becomes "", so the equals check below never meets null.
                    entries[index] = entryEle.getAttributeValue("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    if(entries[index] == null)
                        entries[index] = "";
                    index++;
                }
            }
            else
                entries = new String[0];

            selectedIndex = -1;

            String selected = "";
            // Only ElementText elements directly in the body are joined, not nested ones. For
            // example, texts "Re" and "d" give "Red", which selects index 1 among "Blue" and
            // "Red"; no match leaves -1.
            for (Iterator it = body.iterator(); it.hasNext(); ) {
                Element element = (Element) it.next();
                if (element instanceof ElementText) {
                    ElementText text = (ElementText) element;
                    selected += text.getText();
                }
            }

            for (int ind = 0; ind < entries.length; ind++) {
                if (entries[ind].equals(selected)) {
                    selectedIndex = ind;
                    break;
                }
            }
        }
        catch(Exception ex) {
            // An exception leaves entries empty, and selectedIndex keeps the value it held when
            // the exception was thrown.
            DebugException2.breakIfDebug();
            entries = new String[0];
        }
    }

    /**
     * @param src the element to copy
     */
    public ElementContentControlDropDownList(ElementContentControlComboBox src, int copyBody) {
        // Any combo box can be the source; its entries array is shared rather than copied, and its
        // selected index is kept.
        super(src, copyBody);
    }

    public ElementContentControlDropDownList copyDropDownList(int copyProps, int copyBody) {
        return new ElementContentControlDropDownList(this, copyBody);
    }

    @Override
    public boolean isMultiSelect() {
        // Reports single select, like the combo box parent.
        return false;
    }

    /**
     * Overriding copyComboBox means the copy paths inherited from the combo box also build a
     * drop-down list.
     */
    @Override
    public ElementContentControlComboBox copyComboBox(int i1, int i2) {
        return copyDropDownList(i1, i2);
    }

    @Override
    public ElementContentControlForm copyForm(int i1, int i2) {
        return copyDropDownList(i1, i2);
    }

    @Override
    public ElementContentControl copy(int i1, int i2) {
        return copyDropDownList(i1, i2);
    }

    @Override
    public Element duplicate(int i1, int i2) {
        return copyDropDownList(i1, i2);
    }
}
