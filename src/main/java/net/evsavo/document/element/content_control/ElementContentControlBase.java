package net.evsavo.document.element.content_control;

import net.evsavo.document.element.Element;

/**
 * Base of the content control elements (w:sdt): the properties XML of the control (w:sdtPr and
 * w:sdtEndPr) as read, and the mode it is in.
 */
public abstract class ElementContentControlBase extends Element {
    /**
     * The mode this is in.
     */
    protected int mode;
    /**
     * The properties XML of the content control (w:sdtPr), may be null.
     */
    protected String sdtPr;
    /**
     * The end properties XML of the content control (w:sdtEndPr), may be null.
     */
    protected String sdtEndPr;

    /**
     * A control with no properties, mode 0.
     */
    protected ElementContentControlBase() {
    }

    /**
     * Create an element for the given document part
     *
     * @param mode     the mode this is in.
     * @param sdtPr    the properties XML of the content control (may be null).
     * @param sdtEndPr the end properties XML of the content control.
     */
    protected ElementContentControlBase(int mode, String sdtPr, String sdtEndPr) {
        this.mode = mode;
        this.sdtPr = sdtPr;
        this.sdtEndPr = sdtEndPr;
    }

    /**
     * Copy constructor (the body and container are not copied).
     *
     * @param src Element to copy from.
     */
    protected ElementContentControlBase(ElementContentControlBase src) {
        super(src);
        mode = src.mode;
        // Strings are immutable, so the copy can share the XML text with src.
        sdtPr = src.sdtPr;
        sdtEndPr = src.sdtEndPr;
    }

    /**
     * Gets the mode this is in.
     */
    public int getMode() {
        return mode;
    }

    /**
     * The properties XML of the content control (w:sdtPr), may be null.
     */
    public String getSdtPr() {
        return sdtPr;
    }

    /**
     * The end properties XML of the content control (w:sdtEndPr), may be null.
     */
    public String getSdtEndPr() {
        return sdtEndPr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact runtime classes means a subclass instance never equals a base or sibling
        // instance, even with the same mode and XML.
        if (o == null || getClass() != o.getClass()) return false;
        ElementContentControlBase that = (ElementContentControlBase) o;
        if (mode != that.mode) return false;
        // Two null sdtPr values count as equal, while null against non-null never does.
        if (sdtPr != null ? !sdtPr.equals(that.sdtPr) : that.sdtPr != null) return false;
        return sdtEndPr != null ? sdtEndPr.equals(that.sdtEndPr) : that.sdtEndPr == null;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal controls hash alike. A null string
        // adds 0; for example, mode 2 with both strings null gives 2 * 31 * 31 = 1922.
        int result = mode;
        result = 31 * result + (sdtPr != null ? sdtPr.hashCode() : 0);
        result = 31 * result + (sdtEndPr != null ? sdtEndPr.hashCode() : 0);
        return result;
    }
}
