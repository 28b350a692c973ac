package net.evsavo.document;

import java.io.Serializable;
import java.util.Objects;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.xmlreport.context.ThemeResolver;

/**
 * Holds all settings for a style (rPr and pPr values).
 */
public class ParaStyle implements Serializable, Comparable, IPropParent {
    public final static int TYPE_PARAGRAPH = 1;
    public final static int TYPE_CHARACTER = 2;
    public final static int TYPE_TABLE = 3;
    public final static int TYPE_LIST = 4;

    private String displayName;
    private String styleId;
    private String uiPriority;
    private Boolean custom;
    private Boolean usedMarker;
    private int index;
    protected int type;
    private String basedOn;
    private String linkStyle;
    private ElementParaProps paraProps;
    private ElementChar charProps;
    private boolean defaultStyle;
    private boolean inUse;
    private Boolean locked;
    private Boolean semiHidden;
    private Boolean unhideWhenUsed;

    private DocHeader header;

    protected ParaStyle(Document doc, String styleId, int type) {
        this.styleId = styleId;
        displayName = "";

        index = 0;
        // The property objects are built with this style as their parent, so a copy must build new
        // ones rather than share them.
        paraProps = new ElementParaProps(this);
        charProps = new ElementChar(this);
        defaultStyle = false;
        inUse = false;
        this.type = type;
        header = doc.getHeader();
    }

    protected ParaStyle(DocHeader hdr, int type) {
        displayName = "";
        styleId = "";

        index = 0;
        paraProps = new ElementParaProps(this);
        charProps = new ElementChar(this);
        defaultStyle = false;
        inUse = false;
        this.type = type;
        header = hdr;
    }

    protected ParaStyle(DocHeader header, ParaStyle src) {
        basedOn = src.basedOn;
        defaultStyle = src.defaultStyle;
        styleId = src.styleId;
        linkStyle = src.linkStyle;
        locked = src.locked;
        semiHidden = src.semiHidden;
        unhideWhenUsed = src.unhideWhenUsed;

        displayName = src.displayName;
        uiPriority = src.uiPriority;
        index = src.index;
        // Properties are copied with the new style as parent; the rest of the fields are copied as
        // values. The header is the one passed in, not the source's.
        paraProps = new ElementParaProps(this, src.paraProps);
        charProps = new ElementChar(this, src.charProps);
        type = src.type;
        inUse = src.inUse;
        custom = src.custom;
        usedMarker = src.usedMarker;

        this.header = header;
    }

    /**
     * Create a paragraph style with the given data.
     *
     * @param doc     document this is for
     * @param styleId the word style id for this one
     * @param type    TYPE_PARAGRAPH or TYPE_CHARACTER or TYPE_TABLE
     * @return a new ParaStyle or TableStyle if type is TYPE_TABLE.
     */
    public static ParaStyle create(Document doc, String styleId, int type) {
        // Table styles always become a TableStyle, whichever factory is used.
        if (type == TYPE_TABLE) {
            return new TableStyle(doc, styleId);
        }
        return new ParaStyle(doc, styleId, type);
    }

    /**
     * Create a paragraph style with the given data.
     *
     * @param hdr  The header containing this ParaStyle
     * @param type TYPE_PARAGRAPH or TYPE_CHARACTER or TYPE_TABLE
     * @return a new ParaStyle or TableStyle if type is TYPE_TABLE.
     */
    public static ParaStyle create(DocHeader hdr, int type) {
        if (type == TYPE_TABLE) {
            return new TableStyle(hdr);
        }
        return new ParaStyle(hdr, type);
    }

    /**
     * Create a copy of the ParaStyle belonging to the specified header
     * @param hdr The header to own the copy of style
     * @param src The source ParaStyle object to copy
     * @return a copy of the source ParaStyle belonging to the speicified DocHeader
     */
    public static ParaStyle copyFor(DocHeader hdr, ParaStyle src) {
        // The check is on the type field, not the class, so a plain ParaStyle with table type is
        // turned into a TableStyle when copied.
        if (src.getType() == TYPE_TABLE) {
            if (src instanceof TableStyle)
                return new TableStyle(hdr, (TableStyle) src);
            else
                return new TableStyle(hdr, src);
        }
        return new ParaStyle(hdr, src);
    }

    /**
     * Return an object with the specified type based on the src.
     *
     * @param src  The ParaStyle to base on.
     * @param type The type of object to return (TYPE_PARAGRAPH or TYPE_CHARACTER or TYPE_TABLE)
     * @return the converted object (may return the source object changed, may return a new object)
     */
    public static ParaStyle withType(ParaStyle src, int type) {
        // When the type already matches, the source is returned unchanged; the debug break marks
        // this call as unexpected.
        if (src.type == type) {
            DebugException2.breakIfDebug();
            return src;
        }

        // If both the old and the new type are non-table, or both are table, the class stays the
        // same and only the type field of the source is changed.
        if ((src.type == TYPE_TABLE) == (type == TYPE_TABLE)) {
            src.type = type;
            return src;
        }

        if (type != TYPE_TABLE) {
            DebugException2.breakIfDebug();
            // Going from table to non-table changes the source's type before copying it into a new
            // ParaStyle, so the source object is also left with the new type.
            src.type = type;
            return new ParaStyle(src.header, src);
        }
        // Going from non-table to table needs the TableStyle class, so a new object is returned
        // and the source is left as it was.
        return new TableStyle(src.header, src);
    }

    /**
     * Pass the given resolver to the paragraph and character properties.
     *
     * @param resolver the resolver to apply
     */
    public void applyResolver(ThemeResolver resolver) {
        paraProps.resolveColors(resolver);
        charProps.resolveColors(resolver);
    }

    public void setDisplayName(String style) {
        this.displayName = style;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Set the style id.
     *
     * @param id style id
     */
    public void setStyleId(String id) {
        styleId = id;
    }

    public String getStyleId() {
        // An empty style id falls back to the display name, so a style built from a header alone
        // is known by its name.
        if (styleId.length() == 0)
            return displayName;
        return styleId;
    }

    public void setUiPriority(String uiPriority) {
        this.uiPriority = uiPriority;
    }

    public String getUiPriority() {
        return uiPriority;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public String getBasedOn() {
        return basedOn;
    }

    public void setBasedOn(String value) {
        basedOn = value;
    }

    /**
     * @return the name of our link style
     */
    public String getLinkStyle() {
        return linkStyle;
    }

    /**
     * @param value the name of our link style
     */
    public void setLinkStyle(String value) {
        linkStyle = value;
    }

    public ElementChar getCharProps() {
        return charProps;
    }

    public ElementParaProps getParaProps() {
        return paraProps;
    }

    /**
     * @return true if this is the default style for it's type
     */
    public boolean isDefaultStyle() {
        return defaultStyle;
    }

    /**
     * @param value true if this is the default style for it's type
     */
    public void setDefaultStyle(boolean value) {
        defaultStyle = value;
    }

    /**
     * Return the heading level for this style. If it is not a heading, return -1.
     *
     * @return the style's level (1 to n) or -1 if it is not a heading
     */
    public int getHeadingLevel() {
        // The name must be longer than 7 characters and start with "heading" in any case. For
        // "Heading 1", substring(7) is " 1", which trims to 1. "Heading" alone, or "Heading X",
        // gives -1.
        if (displayName.length() <= 7 || displayName.substring(0, 7).compareToIgnoreCase("heading") != 0)
            return -1;
        try {
            return Integer.parseInt(displayName.substring(7).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Set whether this style is in use.
     *
     * @param value value to set
     */
    public void setInUse(boolean value) {
        inUse = value;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * Whether the style is marked as locked.
     *
     * @return true, false or null
     */
    public Boolean getLocked() {
        return locked;
    }

    /**
     * Whether the style is marked as locked.
     *
     * @param value true, false or null
     */
    public void setLocked(Boolean value) {
        locked = value;
    }

    /**
     * Set whether the style is semi-hidden.
     *
     * @param value true or false
     */
    public void setSemiHidden(boolean value) {
        // Takes a primitive, so once set the value can no longer go back to null.
        semiHidden = value;
    }

    /**
     * Set whether the style is unhidden when used.
     *
     * @param value true or false
     */
    public void setUnhideWhenUsed(boolean value) {
        unhideWhenUsed = value;
    }

    /**
     * @return true, false or null (meaning none)
     */
    public Boolean getUnhideWhenUsed() {
        return unhideWhenUsed;
    }

    /**
     * @return true, false or null (meaning none)
     */
    public Boolean getSemiHidden() {
        return semiHidden;
    }

    /**
     * Set the custom flag.
     *
     * @param value flag
     */
    public void setCustom(boolean value) {
        custom = value;
    }

    /**
     * Return the custom flag.
     * If it was not set, return false;
     */
    public boolean isCustom() {
        // An unset (null) flag reads as false; use isCustomSet to tell unset from false.
        return (custom != null && custom == true);
    }

    /**
     * Check if the custom flag has been set.
     *
     * @return true if the custom flag has been set
     */
    public boolean isCustomSet() {
        return custom != null;
    }

    /**
     * Marks this style as used.
     */
    public void markUsed() {
        usedMarker = true;
    }

    /**
     * Return true if this item was marked as used.
     */
    public boolean hasUsedMarker() {
        // usedMarker is only ever set to true, so being non-null means it was marked.
        return (usedMarker != null);
    }

    @Override
    public DocHeader getDocHeader() {
        return header;
    }

    public DocHeader getHeader() {
        return header;
    }

    public void setHeader(DocHeader hdr) {
        this.header = hdr;
    }

    @Override
    public String getParentName() {
        return displayName;
    }

    /**
     * Returns if this StyleProps is for an inline object (like panel, image),
     * as opposed to a run or paragraph.
     *
     * @return true if this StyleProps is that for an inline object
     */
    @Override
    public boolean isInlineParent() {
        return false;
    }

    @Override
    public ParaSubList getParaSubList() {
        return null;
    }

    /**
     * Returns this object as an ElementPara object, or null if it is not one.
     *
     * @return This object as an ElementPara object, or null if it is not.
     */
    @Override
    public ElementPara getElementPara() {
        return null;
    }

    /**
     * Returns this object as an ElementTable object, or null if it is not one.
     *
     * @return This object as an ElementTable object, or null if it is not.
     */
    @Override
    public ElementTable getElementTable() {
        return null;
    }

    /**
     * Returns this object as an ElementRow object, or null if it is not one.
     *
     * @return This object as an ElementRow object, or null if it is not.
     */
    @Override
    public ElementRow getElementRow() {
        return null;
    }

    /**
     * Returns this object as an ElementCell object, or null if it is not one.
     *
     * @return This object as an ElementCell object, or null if it is not.
     */
    @Override
    public ElementCell getElementCell() {
        return null;
    }

    /**
     * Are the 2 objects equal.
     *
     * @param o The object to compare
     * @return True if they are
     */
    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so a ParaStyle is never equal to a TableStyle. Index,
        // inUse, uiPriority, locked, semiHidden, unhideWhenUsed and header are ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParaStyle paraStyle = (ParaStyle) o;

        if (defaultStyle != paraStyle.defaultStyle) return false;
        if (type != paraStyle.type) return false;
        if (!Objects.equals(basedOn, paraStyle.basedOn)) return false;
        if (!charProps.equals(paraStyle.charProps)) return false;
        if (!styleId.equals(paraStyle.styleId)) return false;
        if (!Objects.equals(linkStyle, paraStyle.linkStyle)) return false;
        if (!displayName.equals(paraStyle.displayName)) return false;
        if (!paraProps.equals(paraStyle.paraProps)) return false;
        if (!Objects.equals(custom, paraStyle.custom)) return false;
        if (!Objects.equals(usedMarker, paraStyle.usedMarker)) return false;

        return true;
    }

    /**
     * @return hascode
     */
    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal styles hash the same.
        int result = displayName.hashCode();
        result = 31 * result + styleId.hashCode();
        result = 31 * result + type;
        result = 31 * result + (basedOn != null ? basedOn.hashCode() : 0);
        result = 31 * result + (linkStyle != null ? linkStyle.hashCode() : 0);
        result = 31 * result + paraProps.hashCode();
        result = 31 * result + charProps.hashCode();
        result = 31 * result + (defaultStyle ? 1 : 0);
        result = 31 * result + (custom != null ? custom.hashCode() : 0);
        result = 31 * result + (usedMarker != null ? usedMarker.hashCode() : 0);
        return result;
    }

    /**
     * Prints out this object, mainly for debugging purposes. Not pretty.
     *
     * @return The object, as a String
     */
    @Override
    public String toString() {
        // Character styles leave out the paragraph properties. typeName throws for an unknown
        // type, so this method does too.
        return "Style{" + index + "," + (uiPriority != null ? uiPriority + "," : "") + displayName + "," +
                typeName(type) + "," + (type == TYPE_CHARACTER ? "" : paraProps.toString() + ",") + charProps.toString();
    }

    @Override
    public int compareTo(Object src) {
        // Styles are ordered by index only; the result is a plain subtraction of the two indexes.
        return index - ((ParaStyle) src).index;
    }

    private static String typeName(int type) {
        switch (type) {
            case TYPE_PARAGRAPH:
                return "paragraph";
            case TYPE_CHARACTER:
                return "character";
            case TYPE_TABLE:
                return "table";
            case TYPE_LIST:
                return "list";
        }
        throw new RuntimeException("unknown type");
    }
}
