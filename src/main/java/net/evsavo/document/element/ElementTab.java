package net.evsavo.document.element;

import net.evsavo.document.TabAttributes;

/**
 * A tab (which is a default length or to a tab stop).
 */
public class ElementTab extends Element {
    /**
     * The tab is relative to the indent.
     */
    public final static char RELATIVE_INDENT = 'i';
    /**
     * The tab is relative to the margin.
     */
    public final static char RELATIVE_MARGIN = 'm';

    /**
     * For this tab element, the attributes associated with the tab.
     */
    private TabAttributes attributes;
    /**
     * Total width of tab in twips.
     */
    private int width;
    /**
     * Position (x-axis) of the tab in twips.
     */
    private int position;
    /**
     * If this is an absolute position.
     */
    private boolean absolute;
    /**
     * RELATIVE_INDENT or RELATIVE_MARGIN.
     */
    private char relativeTo;

    /**
     * Create a new ElementTab.
     */
    public ElementTab() {
        this.attributes = null;
        // The default tab is 720 twips wide, relative to the margin, with no attributes.
        this.width = 720;
        this.relativeTo = RELATIVE_MARGIN;
    }

    /**
     * Create a new ElementTab.
     *
     * @param tab the tab attributes.
     */
    public ElementTab(TabAttributes tab) {
        this.attributes = tab;
        // The tab width starts at the tab stop's position; tab must not be null.
        this.width = tab.getPosition();
        this.relativeTo = RELATIVE_MARGIN;
    }

    /**
     * Create a new ElementTab.
     *
     * @param src original to copy.
     */
    public ElementTab(ElementTab src) {
        super(src);
        this.attributes = src.attributes;
        this.width = src.width;
        this.absolute = src.absolute;
        this.position = src.position;
        this.relativeTo = src.relativeTo;
    }

    /**
     * Compute a duplicate of this tab.
     *
     * @param copyProps how to copy the properties.
     * @param copyBody how to copy the body.
     * @return the copied element
     */
    public ElementTab copy(int copyProps, int copyBody) {
        return new ElementTab(this);
    }

    /**
     * Compare if another object is equal to this one.
     *
     * @param obj the object to compare with.
     * @return true if they are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementTab))
            return false;
        ElementTab tab = (ElementTab) obj;
        // Equality ignores position. Attributes compare null-safely, with two nulls counting as
        // equal.
        if ((tab.attributes == null ? this.attributes != null : !tab.attributes.equals(this.attributes)))
            return false;
        if (tab.width != this.width)
            return false;
        if (tab.absolute != this.absolute)
            return false;
        return tab.relativeTo == this.relativeTo;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal tabs always get equal hashes.
        return this.width ^ this.relativeTo ^ (this.attributes == null ? 0 : this.attributes.hashCode());
    }

    /**
     * Get the type of Element this is.
     *
     * @return the Element type.
     */
    @Override
    public int getType() {
        return 8;
    }

    /**
     * For this tab element, the attributes associated with the tab.
     *
     * @return the attributes.
     */
    public TabAttributes getAttributes() {
        return attributes;
    }

    /**
     * For this tab element, the attributes associated with the tab.
     *
     * @param attributes the attributes.
     */
    public void setAttributes(TabAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Set where the tab starts in twips.
     *
     * @param twips the position.
     */
    public void setPosition(int twips) {
        position = twips;
    }

    /**
     * Get where the tab starts in twips.
     *
     * @return the position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Set the total width of the tab in twips.
     *
     * @param twips the width.
     */
    public void setWidth(int twips) {
        width = twips;
    }

    /**
     * Get the total width of the tab in twips.
     *
     * @return the width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * If this is an absolute position.
     *
     * @return true if it is absolute.
     */
    public boolean isAbsolute() {
        return absolute;
    }

    /**
     * If this is an absolute position.
     *
     * @param absolute true if it is absolute.
     */
    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    /**
     * Whether the tab is relative to the margin or the indent.
     *
     * @return RELATIVE_INDENT or RELATIVE_MARGIN.
     */
    public char getRelativeTo() {
        return relativeTo;
    }

    /**
     * Whether the tab is relative to the margin or the indent.
     *
     * @param relativeTo RELATIVE_INDENT or RELATIVE_MARGIN.
     */
    public void setRelativeTo(char relativeTo) {
        this.relativeTo = relativeTo;
    }

    /**
     * Get the name of this element for queries.
     *
     * @return "tab".
     */
    @Override
    public String queryableName() {
        return "tab";
    }

    /**
     * Return object as a descriptive <code>String</code>.
     *
     * @return the object as a <code>String</code>.
     */
    @Override
    public String toString() {
        return "tab{x:" + position + ",w:" + width + "," + attributes + '}';
    }

    @Override
    public void scale(ElementSection section, double pct) {
        super.scale(section, pct);
        // position is scaled as an x coordinate against the section, while width is scaled as a
        // length.
        this.position = scaleX(section, this.position, pct);
        this.width = scaleWidth(this.width, pct);
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }
}
