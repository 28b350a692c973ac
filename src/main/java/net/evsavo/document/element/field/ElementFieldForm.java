package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.IElementForm;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.TemplateParseException;

/**
 * The base class for all form fields.
 */
public class ElementFieldForm extends ElementField implements IElementForm {
    protected boolean enabled = true;
    protected String name;
    protected String ffData;
    protected boolean pseudoText;

    /**
     * Default constructor.
     * @param ffData This is the ffData XML of the field.
     * @param charField The run/paragraph characteristics of the this field.
     * @param instruction The instruction text of the field.
     * @param body The content of the field.
     */
    protected ElementFieldForm(String ffData, ElementChar charField, String instruction, ListBody body)
            throws TinyException, TemplateParseException {
        super(false, charField, instruction, body);
        this.ffData = ffData;
        this.pseudoText = false;
        // With no ffData the field keeps its defaults: enabled, no name.
        if (ffData == null)
            return;

        try {
            // The ffData is parsed as UTF-8 XML, and the enabled flag and name are read from the
            // WordprocessingML namespace.
            XmlDocument xml = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            this.enabled = readBoolSetting(xml, "/w:ffData/w:enabled", enabled);
            DebugException2.breakIf(!this.enabled);
            XmlNode node = xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:name/@w:val");
            if (node != null)
                name = node.getText();
            else
                DebugException2.breakIfDebug();
        } catch (UnsupportedEncodingException e) {
            // The UTF-8 charset is always present in Java, so this path does not arise in
            // practice.
            throw new TemplateParseException(e, 2, ffData, 0);
        }
    }

    /**
     * Copy constructor.
     */
    public ElementFieldForm(ElementFieldForm src, int copyMode) {
        super(src, copyMode);
        this.enabled = src.enabled;
        this.name = src.name;
        this.ffData = src.ffData;
        this.pseudoText = src.pseudoText;
    }

    /**
     * This method will make a copy of this elements with the given properties and return it.
     *
     * @param copyProps Characteristics that define an element. These constants are in CopyType.
     * @param copyBody  A description of how to control the copying of child elements of the current element. These constants are in CopyType.
     * @return A duplicate of the current element with the given properties and children set as defined.
     */
    public ElementFieldForm copyWith(int copyProps, int copyBody) {
        // copyProps is not used; only copyBody controls the copy.
        return new ElementFieldForm(this, copyBody);
    }

    /**
     * Reads an on/off setting from the w:val attribute of the element at the given xpath. Returns the default if
     * the element is missing or its value is empty.
     * @param xml The XmlDocument to read from.
     * @param xpath The xpath expression to root our search at.
     * @param defaultValue What to use if there is no entry in the document.
     */
    protected static boolean readBoolSetting(XmlDocument xml, String xpath, boolean defaultValue) {
        XmlElement2 element = (XmlElement2) xml.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", xpath);
        if (element == null) {
            DebugException2.breakIfDebug();
            return defaultValue;
        }
        String attr = element.getAttributeValue("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        // An empty or missing w:val keeps the default, so a bare element does not turn a setting
        // off.
        if (attr == null || attr.length() == 0)
            return defaultValue;
        attr = attr.trim().toLowerCase();
        // Only 1, on or true, in any case, count as true; any other value is false.
        return attr.equals("1") || attr.equals("on") || attr.equals("true");
    }


    protected ElementFieldForm(boolean isSimple, ElementChar charField, String instruction, ListBody body,
                               boolean enabled, String name, String ffData, boolean isPsuedoText) {
        super(isSimple, charField, instruction, body);
        this.enabled = enabled;
        this.name = name;
        this.ffData = ffData;
        this.pseudoText = isPsuedoText;
    }

    /**
     * Returns true if this is capable of being edited.
     */
    @Override
    public boolean isEditable() {
        return enabled;
    }

    /**
     * Returns the name for this form field.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the entire ffData section.
     */
    public String getFfData() {
        return ffData;
    }

    /**
     * Returns true if this form field is to be treated as text.
     */
    public boolean isPseudoText() {
        return pseudoText;
    }

    /**
     * This method will make a copy of this elements with the given properties and return it.
     *
     * @param copyProps Characteristics that define an element. These constants are in CopyType.
     * @param copyBody  A description of how to control the copying of child elements of the current element. These constants are in CopyType.
     * @return A duplicate of the current element with the given properties and children set as defined.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copyWith(copyProps, copyBody);
    }
}
