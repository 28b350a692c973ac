package net.evsavo.document.element;

/**
 * Base embodiment of the first element in a line of an Element.
 **/
public abstract class ElementLine extends Element {
    // derived / used by layout
    private int ascent;
    /**
     * ascentAlt counts toward getMaxAscent and getTotalHeight but not toward getLineHeight or
     * hashCode.
     */
    private int ascentAlt;
    private int descent;
    private int leading;
    private int baseline;
    private int width;
    /**
     * interlineSpacing and baseline are copied and reset, but neither takes part in equals or
     * hashCode.
     */
    private int interlineSpacing;

    public boolean pending = false;

    /**
     * Initialize for laying out the document.
     */
    public ElementLine() {
        ascent = 0;
        ascentAlt = 0;
        descent = 0;
        leading = 0;
        baseline = 0;
        width = 0;
        interlineSpacing = 0;
    }

    /**
     * Copy Constructor (do not copy body or container (set null)).
     *
     * @param src Element to copy from.
     */
    protected ElementLine(ElementLine src) {
        super(src);

        copyFrom(src);
    }

    /**
     * Set the line values of this element from src.
     * <p>
     * NOTE: Does NOT copy any container or body related stuff.
     * </p>
     *
     * @param src Element to copy from.
     */
    public void copyFrom(ElementLine src) {
        // Copies every layout value, including baseline and interlineSpacing, even though equals
        // ignores those two.
        ascent = src.ascent;
        ascentAlt = src.ascentAlt;
        descent = src.descent;
        leading = src.leading;
        baseline = src.baseline;
        width = src.width;
        interlineSpacing = src.interlineSpacing;
        textHeight = src.textHeight;
        blockHeight = src.blockHeight;
    }

    /**
     * Return true if these two elements are "equal", comparing ascent, alternate ascent, descent, leading and width.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Only line metrics are compared. This does not call super.equals, so base element state
        // is ignored.
        if (!(obj instanceof ElementLine))
            return false;

        ElementLine line = (ElementLine) obj;

        if (line.ascent != ascent)
            return false;
        if (line.ascentAlt != ascentAlt)
            return false;
        if (line.descent != descent)
            return false;
        if (line.leading != leading)
            return false;

        if (line.width != width)
            return false;

        return true;
    }

    /**
     * Compute the hashCode of this element (normally called by child).
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Leaves out ascentAlt, which equals does compare. Equal lines still hash the same.
        return ascent ^ descent ^ leading ^ width;
    }

    /**
     * Called whenever a section is about to be laid out, so elements can init their layout variables.
     */
    @Override
    public void resetLayout() {
        // Clears all layout values so a new layout pass starts from zero.
        super.resetLayout();
        width = 0;
        ascent = 0;
        ascentAlt = 0;
        descent = 0;
        leading = 0;
        baseline = 0;
        width = 0;
        interlineSpacing = 0;
        textHeight = 0;
        blockHeight = 0;
    }

    /**
     * Set the height above the baseline.
     *
     * @param twips The height to use, in twips.
     */
    public void setAscent(int twips) {
        ascent = twips;
    }

    /**
     * Get the height above the baseline.
     *
     * @return the height above the baseline, in twips.
     */
    public int getAscent() {
        return ascent;
    }

    /**
     * Get the alternate height above the baseline.
     *
     * @return the alternate height above the baseline, in twips.
     */
    public int getAscentAlt() {
        return ascentAlt;
    }

    /**
     * Set the alternate height above the baseline.
     *
     * @param twips The height to use, in twips.
     */
    public void setAscentAlt(int twips) {
        ascentAlt = twips;
    }

    /**
     * The maximum distance above the baseline (the larger of ascent and alternate ascent).
     *
     * @return the maximum distance above the baseline.
     */
    public int getMaxAscent() {
        // For example, ascent 200 and ascentAlt 240 give 240.
        return Math.max(ascent, ascentAlt);
    }

    /**
     * Set the (max) depth below the baseline.
     *
     * @param twips The depth to use, in twips.
     */
    public void setDescent(int twips) {
        descent = twips;
    }

    /**
     * Get the (max) depth below the baseline.
     *
     * @return the depth below the baseline, in twips.
     */
    public int getDescent() {
        return descent;
    }

    /**
     * Set the (max) line spacing for this line.
     *
     * @param twips The leading to use, in twips.
     */
    public void setLeading(int twips) {
        leading = twips;
    }

    /**
     * Get the (max) line spacing for this line.
     *
     * @return the leading, in twips.
     */
    public int getLeading() {
        return leading;
    }

    /**
     * Return the position of the baseline.
     *
     * @return  the position of the baseline.
     */
    public int getBaseline() {
        return baseline;
    }

    /**
     * Set the position of the baseline.
     *
     * @param baseline  the position of the baseline.
     */
    public void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    /**
     * Return the bottom of this line: the baseline plus the descent.
     *
     * @return the position of the bottom of the line.
     */
    public int getBottom() {
        return baseline + descent;
    }

    /**
     * Set the horizontal width of this element.
     *
     * @param twips The width to use, in twips.
     */
    public void setWidth(int twips) {
        width = twips;
    }

    /**
     * Get the horizontal width of this element.
     *
     * @return current width of element, in twips.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the total height of this element ((max) ascent + descent + leading).
     *
     * @return the sum of the maximum ascent, the descent, and the leading of this element.
     */
    public int getTotalHeight() {
        // For example, ascent 200, ascentAlt 240, descent 60 and leading 20 give 240 + 60 + 20 =
        // 320.
        return getMaxAscent() + descent + leading;
    }

    /**
     * Get the displayed height of this line (ascent + descent + leading (not interlineSpacing)) (excludes ascentAlt).
     *
     * @return the displayed height of this line.
     */
    public int getLineHeight() {
        // With the same values this gives 200 + 60 + 20 = 280, because ascentAlt is not used here.
        return ascent + descent + leading;
    }

    /**
     * Return the line spacing between this and the next line.
     *
     * @return the line spacing between this and the next line, in twips.
     */
	public int getInterlineSpacing() {
        return interlineSpacing;
    }

    /**
     * Set the line spacing between this and the next line.
     *
     * @param interlineSpacing the line spacing between this and the next line, in twips.
     */
	public void setInterlineSpacing(int interlineSpacing) {
        this.interlineSpacing = interlineSpacing;
    }


    /**
     * <b>Init:</b> Scale element and sub-elements by the scale factor.
     *
     * @param section The parent section to work on.
     * @param pct     The scale factor to use.
     */
    @Override
    public void scale(ElementSection section, double pct) {
        super.scale(section, pct);

        // Only the baseline is scaled here, and it uses the vertical scale. Ascent, descent,
        // leading and width are left as they are.
        setBaseline(scaleY(section, getBaseline(), pct));
    }

    /**
     * Return a description of this Object.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "as:" + ascent + ",de:" + descent + ",ld:" + leading + ",wid:" + width;
    }

    /**
     * Layout: height of the text of this line (0 until the line has text), in twips.
     */
    private int textHeight;

    public int getTextHeight() {
        return textHeight;
    }

    public void setTextHeight(int twips) {
        textHeight = twips;
    }

    /**
     * Layout: height a block placed on this line needs (0 when no block), in twips.
     */
    private int blockHeight;

    /**
     * The height of this line: its own height or, when larger, the height of a block on it.
     *
     * @return the height of this line, in twips.
     */
    public int getHeight() {
        return Math.max(getLineHeight(), blockHeight);
    }

    /**
     * Set the height of this line by growing (or shrinking) the ascent above the baseline.
     *
     * @param twips The height to use, in twips.
     */
    public void setHeight(int twips) {
        ascent = twips - descent - leading;
    }

    /**
     * The tallest this line is: its total height (with the alternate ascent) or its block height.
     *
     * @return the maximum height of this line, in twips.
     */
    public int getMaxHeight() {
        return Math.max(getTotalHeight(), blockHeight);
    }

    /**
     * Set the height a block placed on this line needs.
     *
     * @param twips The height to use, in twips.
     */
    public void setBlockHeight(int twips) {
        blockHeight = twips;
    }
}
