package net.evsavo.document.element;

/**
 * For an item to allow a page break before and/or after it.
 */
public interface IElementPageBreak {
    /**
     * Does this element have a page break before it?
     *
     * @return the element denoting there is a break before it.
     */
    public Element getBefore();

    /**
     * Set the page break before this element.
     *
     * @param before the element denoting there is a break before it, or null for no break.
     */
    public void setBefore(Element before);

    /**
     * Does this element have a page break after it?
     *
     * @return the element denoting there is a break after it.
     */
    public Element getAfter();

    /**
     * Set the page break after this element.
     *
     * @param after the element denoting there is a break after it, or null for no break.
     */
    public void setAfter(Element after);
}
