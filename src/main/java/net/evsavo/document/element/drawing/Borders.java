package net.evsavo.document.element.drawing;

/**
 * Cell borders.
 */
public class Borders {
    private IndexedColorFill topBorder;
    private IndexedColorFill bottomBorder;
    private IndexedColorFill leftBorder;
    private IndexedColorFill rightBorder;

    /**
     * The OOXML for this item, or null if none.
     */
    private String xml;

    public Borders() {
    }

    /**
     * Each side gets its own copy of its border fill, so editing a border on the copy leaves the
     * source unchanged.
     */
    Borders(Borders src) {
        topBorder = copyReference(src.topBorder);
        bottomBorder = copyReference(src.bottomBorder);
        leftBorder = copyReference(src.leftBorder);
        rightBorder = copyReference(src.rightBorder);
        xml = src.xml;
    }

    /**
     * returns true this item has a top border color.  Returns false iff it defaults to "no top border".
     *
     * @return true this item has a top border color.  Returns false iff has no top border
     */
    public boolean hasTopBorder() {
        // A null border means the cell has no border on that side; the getter returns null in that
        // case.
        return topBorder != null;
    }

    /**
     * Returns the top border color.  This must only be called if hasTopBorder returns true.
     *
     * @return the top border color.
     */
    public IndexedColorFill getTopBorder() {
        return topBorder;
    }

    /**
     * Sets the top border color.
     *
     * @param border the top border color.
     */
    public void setTopBorder(IndexedColorFill border) {
        topBorder = border;
    }

    /**
     * returns true this item has a bottom border color.  Returns false iff it defaults to "no bottom border".
     *
     * @return true this item has a bottom border color.  Returns false iff has no bottom border
     */
    public boolean hasBottomBorder() {
        return bottomBorder != null;
    }

    /**
     * Returns the bottom border color.  This must only be called if hasBottomBorder returns true.
     *
     * @return the bottom border color.
     */
    public IndexedColorFill getBottomBorder() {
        return bottomBorder;
    }

    /**
     * Sets the bottom border color.
     *
     * @param border the bottom border color.
     */
    public void setBottomBorder(IndexedColorFill border) {
        bottomBorder = border;
    }

    /**
     * returns true this item has a left border color.  Returns false iff it defaults to "no left border".
     *
     * @return true this item has a left border color.  Returns false iff has no left border
     */
    public boolean hasLeftBorder() {
        return leftBorder != null;
    }

    /**
     * Returns the left border color.  This must only be called if hasLeftBorder returns true.
     *
     * @return the left border color.
     */
    public IndexedColorFill getLeftBorder() {
        return leftBorder;
    }

    /**
     * Sets the left border color.
     *
     * @param border the left border color.
     */
    public void setLeftBorder(IndexedColorFill border) {
        leftBorder = border;
    }

    /**
     * returns true this item has a right border color.  Returns false iff it defaults to "no right border".
     *
     * @return true this item has a right border color.  Returns false iff has no right border
     */
    public boolean hasRightBorder() {
        return rightBorder != null;
    }

    /**
     * Returns the right border color.  This must only be called if hasRightBorder returns true.
     *
     * @return the right border color.
     */
    public IndexedColorFill getRightBorder() {
        return rightBorder;
    }

    /**
     * Sets the right border color.
     *
     * @param border the right border color.
     */
    public void setRightBorder(IndexedColorFill border) {
        rightBorder = border;
    }


    /**
     * Null stays null, so a missing border in the source is still missing in the copy.
     */
    private IndexedColorFill copyReference(IndexedColorFill src) {
        if (src != null)
            return new IndexedColorFill(src);
        return null;
    }


    /**
     * Get the Office Open XML (OOXML) text for this object.  Null if none.
     *
     * @return The Office Open XML (OOXML) text for this object or null of none.
     */
    public String getXml() {
        return xml;
    }

    /**
     * Set the Office Open XML (OOXML) text for this object.  Null if none.
     *
     * @param xml The Office Open XML (OOXML) text for this object or null of none.
     */
    public void setXml(String xml) {
        this.xml = xml;
    }

}
