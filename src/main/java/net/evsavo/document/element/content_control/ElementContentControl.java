package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * Represents a content control in Word. A content controls is a block of Word doc (that can consist of a bunch of elements) with
 * data about that block (such as name, if its a drop down, etc)
 */
public class ElementContentControl extends ElementContentControlBase implements IElementBody, IElementPageBreak {
    /**
     * The content controls body. This is the actual stuff the user sees.
     */
    protected ListBody body;
    /**
     * Copied by the copy constructor and compared in equals; isEditable returns it, and no code
     * here ever sets it to false.
     */
    protected boolean enabled = true;
    /**
     * If non-null, the UDT name taken from the tag of a Quick Parts content control.
     */
    private String udtName;
    /**
     * Read from w:alias in the properties; getName returns it and setName overwrites it.
     */
    protected String alias;

    /**
     * Neighbouring controls, linked through setBefore/setAfter; each cast fails if the neighbour
     * is not a content control.
     */
    private ElementContentControl previousControl;
    private ElementContentControl nextControl;

    /**
     * Create an element for the given document part
     *
     * @param mode     the mode this is in.
     * @param sdtPr    the properties XML of the content control (may be null).
     * @param sdtEndPr the end properties XML of the content control.
     * @param body     the body of the content control (this is the part that is contained in this.... what the user "sees" (or for a checkbox, the checked/unchecked box).
     */
    public ElementContentControl(int mode, String sdtPr, String sdtEndPr, ListBody body) {
        super(mode, sdtPr, sdtEndPr);
        this.body = body;
        // The body keeps a back reference to this control, so the control becomes its parent as
        // soon as it is built.
        body.setParent(this);

        udtName = null;
        if( sdtPr != null ) {
            try {
                // A parse failure on a non-null sdtPr lands in the catch, leaving udtName null and
                // possibly leaving alias unset.
                XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
                XmlElement2 eleAlias = (XmlElement2) doc.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:alias");
                if(eleAlias != null)
                    alias = eleAlias.getAttributeValue("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                XmlElement2 eleDocPart = (XmlElement2) doc.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:docPartList/w:docPartGallery");
                // Only a docPartGallery whose value is exactly "Quick Parts" is treated as a UDT
                // candidate; the comparison is case-sensitive.
                if(eleDocPart != null && eleDocPart.hasAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main") && eleDocPart.getAttributeValue("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main").equals("Quick Parts")) {
                    // quick part (probably a UDT) - see if it starts with UDT:
                    XmlElement2 eleTag = (XmlElement2) doc.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:tag");
                    // A missing tag becomes "", which fails the prefix test below, so such a
                    // control ends up with no UDT name.
                    udtName = eleTag != null && eleTag.hasAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main") ? eleTag.getAttributeValue("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main") : "";
                    // Example: the tag "UDT:Invoice" gives the UDT name "Invoice"; a tag without
                    // the prefix gives null.
                    if(udtName.startsWith("UDT:"))
                        udtName = udtName.substring(4);
                    else
                        udtName = null;
                }
            }
            catch(Exception ex) {
                DebugException2.breakIfDebug();
                udtName = null;
            }
        }
    }

    /**
     * Factory that picks the subclass from the first matching child of w:sdtPr, tested in the
     * order checkbox, comboBox, date, dropDownList, picture, text, richText. If none matches, or
     * parsing throws (for example on a null sdtPr), a plain ElementContentControl is built.
     */
    public static ElementContentControl create(int mode, boolean multiLine, String sdtPr, String sdtEndPr, ListBody body) {
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement2 eleSdPr = (XmlElement2) doc.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr");
            if(eleSdPr != null) {
                XmlElement2 ele = (XmlElement2) eleSdPr.selectSingleNodeWithNamespace("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
                if (ele != null)
                    return new ElementContentControlCheckBox(mode, sdtPr, sdtEndPr, body);
                ele = (XmlElement2) eleSdPr.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:comboBox");
                if (ele != null)
                    return new ElementContentControlComboBox(mode, sdtPr, sdtEndPr, body);
                ele = (XmlElement2) eleSdPr.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:date");
                if (ele != null) {
                    // Date and picture controls have no subclass of their own and are built as the
                    // plain control.
                    return new ElementContentControl(mode, sdtPr, sdtEndPr, body);
                }
                ele = (XmlElement2) eleSdPr.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:dropDownList");
                if (ele != null)
                    return new ElementContentControlDropDownList(mode, sdtPr, sdtEndPr, body);
                ele = (XmlElement2) eleSdPr.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:picture");
                if (ele != null) {
                    return new ElementContentControl(mode, sdtPr, sdtEndPr, body);
                }
                ele = (XmlElement2) eleSdPr.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:text");
                if (ele != null)
                    return new ElementContentControlPlainText(mode, multiLine, sdtPr, sdtEndPr, body);
                ele = (XmlElement2) eleSdPr.selectSingleNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:richText");
                if (ele != null)
                    return new ElementContentControlRichText(mode, multiLine, sdtPr, sdtEndPr, body);
            }
            return new ElementContentControl(mode, sdtPr, sdtEndPr, body);
        }
        catch(Exception ex) {
            DebugException2.breakIfDebug();
            return new ElementContentControl(mode, sdtPr, sdtEndPr, body);
        }
    }


    /**
     * @param src the element to copy
     */
    protected ElementContentControl(ElementContentControl src, int copyBody) {
        // Copy constructor. copyBody 0 starts an empty body, 1 copies it through the ListBody copy
        // constructor, and 3 duplicates it. Any other value leaves body null, which makes
        // toString, equals and hashCode throw.
        super(src);
        udtName = src.udtName;
        enabled = src.enabled;
        alias = src.alias;

        switch (copyBody) {
            case 0:
                body = new ListBody(this);
                break;
            case 1:
                body = new ListBody(src.body, this);
                break;
            case 3:
                DebugException2.breakIfDebug();
                // The duplicate's parent is set again after duplicate returns, so the copy never
                // points back at the source control.
                body = src.body.duplicate(this);
                body.setParent(this);
                break;
            default:
                break;
        }
    }

    /**
     * Create a copy of this (including its kids, if requested).
     *
     * @param copyProps how the properties are copied (not used here).
     * @param copyBody  how the body is copied: 0 creates an empty body, 1 copies the body, 3 duplicates it.
     * @return the copy.
     */
    public ElementContentControl copy(int copyProps, int copyBody) {
        return new ElementContentControl(this, copyBody);
    }

    public ElementContentControl getPreviousControl() {
        return previousControl;
    }

    @Override
    public void setBefore(Element previous) {
        // setBefore and setAfter assume their argument is an ElementContentControl or null;
        // anything else throws ClassCastException.
        previousControl = (ElementContentControl) previous;
    }

    public ElementContentControl getNextControl() {
        return nextControl;
    }

    @Override
    public void setAfter(Element next) {
        nextControl = (ElementContentControl) next;
    }

    @Override
    public Element getElement() {
        // Each call builds a new end marker rather than returning a stored one.
        return new ElementContentControlEnd(this);
    }

    @Override
    public ListBody getListBody() {
        return body;
    }

    @Override
    public boolean hasListBody() {
        return false;
    }

    /** The character properties given by applyChar, or null to use those of the body. */
    private ElementChar charField;

    /**
     * The character properties the control is shown with: those of the first run in its body.
     *
     * @return the first ElementChar of the body, or null if there is none.
     */
    public ElementChar getChar() {
        if (charField != null)
            return charField;
        DocIterator it = new DocIterator(body);
        while (it.hasNext()) {
            Element element = it.advance();
            if (element instanceof ElementChar)
                return (ElementChar) element;
        }
        return null;
    }

    /**
     * Gives the control the character properties of the text it stands in, used when it is drawn
     * as a form field.
     */
    public void applyChar(ElementChar charProps) {
        charField = charProps == null ? null : new ElementChar(charProps);
    }

    public boolean isEditable() {
        return enabled;
    }

    public String getName() {
        return alias;
    }

    public void setName(String value) {
        alias = value;
    }

    @Override
    public int getType() {
        return 31;
    }

    @Override
    public String toString() {
        return "ElementContentControl refId:" + getReferenceId() + " body size=" + body.size();
    }

    public boolean hasUdtName() {
        return udtName != null;
    }

    public String getUdtName() {
        return udtName;
    }

    /**
     * Joins the rectangles of the body's paragraphs and text runs into one box. It returns null
     * when the body holds neither.
     */
    public RectangleInt layoutOn(ElementLine line) {
        RectangleInt rect = null;

        DocIterator it = new DocIterator(body);
        while (it.hasNext()) {
            Element element = it.advance();
            if (element instanceof ElementPara) {
                ElementPara para = (ElementPara) element;
                if (rect == null)
                    rect = para.getRect();
                else
                    rect = rect.union(para.getRect());
            }
            else if (element instanceof ElementText) {
                ElementText pos = (ElementText) element;
                int height;
                int y;

                // The drop-down list places the box one line height above the baseline. The other
                // controls start it at the top of the ascent, shifted down by the leading.
                if (line != null && this instanceof ElementContentControlDropDownList) {
                    height = line.getLineHeight();
                    y = line.getBaseline() - height;
                }
                else if (line != null && this instanceof ElementContentControlCheckBox) {
                    height = line.getLineHeight();
                    y = line.getBaseline() - line.getAscent() + line.getLeading();
                }
                else if (line != null) {
                    height = line.getLineHeight();
                    y = line.getBaseline() - line.getAscent() + line.getLeading();
                }
                else {
                    // no line - use a default height
                    height = 240;
                    // With no line, a fixed height of 240 sits directly above the text's y. For
                    // example, text at y=1000 gives a box from y=760 to 1000.
                    y = pos.getPosY() - height;
                }

                // Only the first run gets 180 extra width. For example, text 600 wide at x=100
                // gives a box from x=100 to 880.
                if (rect == null)
                    rect = new RectangleInt(pos.getPosX(), y, pos.getWidth() + (180), height);  // first text gets some extra width
                else if (pos.getPosX() >= rect.x)
                    rect = rect.union(new RectangleInt(pos.getPosX(), y, pos.getWidth(), height));
                else {
                    // A run that starts left of the box only adds the part that reaches past
                    // rect.x. For example, a run at x=50, 100 wide, with rect.x=100 adds width 50;
                    // a run ending at or before rect.x adds nothing.
                    int width = pos.getWidth() - (rect.x - pos.getPosX());
                    if(width > 0)
                        rect = rect.union(new RectangleInt(rect.x, y, width, height));
                }
            }
        }

        return rect;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        ElementContentControl that = (ElementContentControl) o;

        if (enabled != that.enabled)
            return false;
        // Bodies are compared only by size, not by content, and udtName is not compared; hashCode
        // uses the same fields so the two stay consistent.
        if (body.size() != that.body.size())
            return false;
        if (alias == null ? that.alias != null : !alias.equals(that.alias))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + body.size();
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (alias != null ? alias.hashCode() : 0);
        return result;
    }

    @Override
    public String queryableName() {
        return "contentcontrol";
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }

    @Override
    public Element getAfter() {
        return getNextControl();
    }

    @Override
    public Element getBefore() {
        return getPreviousControl();
    }
}
