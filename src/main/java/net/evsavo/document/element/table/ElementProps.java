package net.evsavo.document.element.table;

import java.io.Serializable;

import net.evsavo.document.IPropParent;

/**
 * Abstract class to hold properties common to all table components (rows and 
 * cells).
 */
public abstract class ElementProps implements Serializable, IPropParent {

    /** Width of Element. <br/><br/>If null, 'd', 0 */        
    public TableWidthProperty widthSpec;

    /** Width of Element in Twips. */        
    private int twipsWidth;

    /** Parent properties, used when there is no parent element. */
    protected IPropParent parentProps;

    /** Protected constructor to set default values. */
    protected ElementProps(){
        // A fresh widthSpec, so the width is never null and the other methods can read it without
        // null checks.
        widthSpec = new TableWidthProperty();
    }

    /**
     * Container for holding formatting and styling properties common to table elements.
     * Copy constructor.
     * @param src The source ElementProps to copy properties from
     */
    public ElementProps(ElementProps src) {
        widthSpec = new TableWidthProperty(src.widthSpec);
        twipsWidth = src.twipsWidth;
    }

    /**
     * Copies all values from the source {@code ElementProps} into the current instance.
     * @param src the source {@code ElementProps} object to copy
     */
    public void copyFrom(ElementProps src) {
        widthSpec = new TableWidthProperty(src.widthSpec);
        twipsWidth = src.twipsWidth;
    }

    /**
     * Gets the widthSpec.
     *
     * @return widthSpec
     */
    public TableWidthProperty getWidthSpec() {
        if (widthSpec.isDefined()) {
            return widthSpec;
        } else {
            // An undefined width shows as type 'd' and width 0 for any part that is missing.
            return new TableWidthProperty(widthSpec.getType() == null ? 'd' : widthSpec.getType(), widthSpec.getWidth() == null ? 0 : widthSpec.getWidth());
        }
    }

    /**
     * Gets the widthSpec as set (its type and width may be null).
     *
     * @return widthSpec
     */
    public TableWidthProperty getWidthProperty() {
        return widthSpec;
    }

    /**
     * Gets the unscaled width, in twips.
     *
     * @return unscaled table width
     */
    public int getTwipsWidth() {
        return twipsWidth;
    }

    /**
     * Sets the unscaled width, in twips 
     * @param twipsWidth unscaled table width
     */
    public void setTwipsWidth(int twipsWidth) {
        this.twipsWidth = twipsWidth;
    }

    /**
     * Sets the unscaled width, in twips.
     * This method will also adjust the calculated 'd' widthSpec to match the new width.
     * @param twipsWidth unscaled table width
     */
    public void setWidthAndType(int twipsWidth) {
        this.twipsWidth = twipsWidth;
        // A 'd' width mirrors the twips width; any other type keeps its own width.
        if (widthSpec.getType() != null && widthSpec.getType() == 'd')
            widthSpec = new TableWidthProperty('d', this.twipsWidth);
    }

    /**
     * Sets the widthSpec of this element; the unscaled width is only set for a 'd' width.
     * @param type the type of width
     * @param typeWidth	the size of width if created with 'd'
     */
    public void setWidthSpec(Character type, Integer typeWidth) {
        if (type == null)
            type = widthSpec.getType();
        if (typeWidth == null)
            typeWidth = widthSpec.getWidth();
        widthSpec = new TableWidthProperty(type, typeWidth);
        // Only a 'd' width with a known value updates the twips width; a null argument keeps the
        // current part.
        if (type != null &&  type == 'd' && typeWidth != null)
            twipsWidth = typeWidth;
    }

    /**
     * Returns whether the width specification is defined.
     * @return true if the width specification is defined.
     */
    public boolean isAutoWidth() {
        return widthSpec.isDefined();
    }

    /**
     * Resets and/or invalid any cached properties.
     */
    public void reset() {
    }


    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementProps))
            return false;
        ElementProps prop = (ElementProps)obj;
        if (twipsWidth != prop.twipsWidth)
            return false;
        return prop.widthSpec.equals(widthSpec);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal props give equal hashes.
        return twipsWidth * 17 ^ widthSpec.hashCode(); 
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return (widthSpec.toString());
    }

}
