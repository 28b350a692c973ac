package net.evsavo.xmlreport;

/**
 * Metrics for an a section of text. Used for layout (line breaking) and alignment.
 */
public class TextMetrics {

    /**
     * @see #getAdvance
     */
    private float advance;

    /**
     * @see #getCharacterCount
     */
    private int characterCount;

    /**
     * The ascent: the distance from the top of a line to the baseline.
     *
     * @see #getAscent getAscent
     */
    private float ascent;

    /**
     * The descent: the distance from the baseline to the descent line.
     *
     * @see #getDescent getDescent
     */
    private float descent;

    /**
     * The leading: the distance from the bottom of the descent line to the top of the next line.
     *
     * @see #getLeading getLeading
     */
    private float leading;

    /**
     * Flag indicating if line ends in a soft hyphen (\u00AD) which is used to word wrap a single lone word that is too
     * long to fit on a line.
     */
    private boolean softHyphen;
    /** Advance used when the line ends in a soft hyphen. */
    private float hyphenAdvance;

    /**
     * Creates a new {@code TextMetrics} object.
     */
    public TextMetrics() {
        this.advance = 0;
        this.characterCount = 0;
        this.ascent = 0;
        this.descent = 0;
        this.leading = 0;
        this.softHyphen = false;
        this.hyphenAdvance = 0;
    }

    /**
     * Creates a new {@code TextMetrics} object as a copy of src.
     */
    public TextMetrics(TextMetrics src) {
        // hyphenAdvance is read from the field directly, since it has no getter.
        this.advance = src.getAdvance();
        this.characterCount = src.getCharacterCount();
        this.ascent = src.getAscent();
        this.descent = src.getDescent();
        this.leading = src.getLeading();
        this.softHyphen = src.isSoftHyphen();
        // Same fields copied as in copyFrom(); keep the two in step when adding a field.
        this.hyphenAdvance = src.hyphenAdvance;
    }

    /**
     * Copy values from src to us.
     * @param src    TextMetrics to copy
     */
    public void copyFrom(TextMetrics src) {
        this.advance = src.getAdvance();
        this.characterCount = src.getCharacterCount();
        this.ascent = src.getAscent();
        this.descent = src.getDescent();
        this.leading = src.getLeading();
        this.softHyphen = src.isSoftHyphen();
        this.hyphenAdvance = src.hyphenAdvance;
    }

    /**
     * Returns the advance of the text: the width of the measured characters.
     */
    public float getAdvance() {
        return this.advance;
    }

    /**
     * Sets the advance value. See {@link #getAdvance getAdvance}
     * for an explanation.
     */
    public void setAdvance(float advance) {
        this.advance = advance;
    }

    /**
     * The number of characters measured.
     */
    public int getCharacterCount() {
        return characterCount;
    }

    /**
     * Sets the characterCount. See {@link #getCharacterCount getCharacterCount}
     * for an explanation.
     */
    public void setCharacterCount(int characterCount) {
        this.characterCount = characterCount;
    }

    /**
     * Returns the ascent of the line. The ascent
     * is the distance from the top of the line to
     * the baseline.
     */
    public float getAscent() {
        return ascent;
    }

    /**
     * Sets the ascent value of the line. See {@link #getAscent getAscent}
     * for an explanation.
     */
    public void setAscent(float ascent) {
        this.ascent = ascent;
    }

    /**
     * Returns the descent of the line. The descent
     * is the distance from the baseline to the descent line
     * for the font(s) being used in the line.
     */
    public float getDescent() {
        return descent;
    }

    /**
     * Sets the descent value of the line. See {@link #getDescent getDescent}
     * for an explanation.
     */
    public void setDescent(float descent) {
        this.descent = descent;
    }

    /**
     * Returns the leading of this line.
     * The leading is the distance
     * from the bottom of the descent line to the
     * top of the next line.
     */
    public float getLeading() {
        return leading;
    }

    /**
     * Sets the leading of the line. See {@link #getLeading getLeading}
     * for an explanation.
     */
    public void setLeading(float leading) {
        this.leading = leading;
    }


    /**
     * Returns whether the line ends in a soft hyphen
     * which has been inserted to break the line.
     *
     * @return {@code true} if the line ends in a soft hyphen that was not
     * in the original text; {@code false} otherwise.
     */
    public boolean isSoftHyphen() {
        return softHyphen;
    }

    /**
     * Setter for soft hyphen flag.
     * @param softHyphen true if the line ends in an inserted soft hyphen.
     */
    public void setSoftHyphen(boolean softHyphen) {
        this.softHyphen = softHyphen;
    }

    /**
     * Advance of the line including the hyphen; breakLine() sets it to advance plus the dash
     * width.
     */
    public float getHyphenAdvance() {
        return hyphenAdvance;
    }

    public void setHyphenAdvance(float hyphenAdvance) {
        this.hyphenAdvance = hyphenAdvance;
    }
}
