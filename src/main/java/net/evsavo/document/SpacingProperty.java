package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.Element;

public final class SpacingProperty implements Serializable {
    /**
     * The line spacing is defined as automatic/multiple spacing which is the default.
     */
    public static final int LINE_RULE_AUTO = 0;
    /**
     * The line spacing is defined as exact spacing which means the line spacing will be maintained at the exact
     * distance specified regardless of the largest font size for the line.
     */
    public static final int LINE_RULE_EXACT = 1;
    /**
     * The line spacing is defined as minimum spacing which means the line spacing will be maintained at the minimum
     * distance specified, but may be expanded to fit the needs of the line.
     */
    public static final int LINE_RULE_AT_LEAST = -1;

    /**
     * The default is 240 twips line spacing with the auto rule and no space before or after.
     */
    public static SpacingProperty DEFAULT = new SpacingProperty(0, 240, 0, 0);

    public SpacingProperty(Integer before, Integer line, Integer lineRule, Integer after) {
        this.before = before;
        this.line = line;
        this.lineRule = lineRule;
        this.after = after;
        this.autoBefore = null;
        this.autoAfter = null;
    }

    public SpacingProperty(Integer before, Integer line, Integer lineRule, Integer after,
                           Boolean autoBefore, Boolean autoAfter) {
        this.before = before;
        this.line = line;
        this.lineRule = lineRule;
        this.after = after;
        this.autoBefore = autoBefore;
        this.autoAfter = autoAfter;
    }

    /**
     * Make a clone of this object.
     *
     * @param src  object to clone (same object, different copy)
     */
    public SpacingProperty(SpacingProperty src) {
        this.before = src.before;
        this.line = src.line;
        this.lineRule = src.lineRule;
        this.after = src.after;
        this.autoBefore = src.autoBefore;
        this.autoAfter = src.autoAfter;
    }

    /**
     * Create an object with the same values but some changed (if not null)
     * @param newBefore     New value for before, or null if same before
     * @param newLine       New value for line, or null if same line
     * @param newLineRule   New value for line rule, or null if same lineRule
     * @param newAfter      New value for after, or null if same after
     * @param newAutoBefore New value for autoBefore, or null if same autoBefore
     * @param newAutoAfter  New value for autoAfter, or null if same autoAfter
     * @return new object that is same with new values if not null.
     */
    public SpacingProperty withValues(Integer newBefore, Integer newLine, Integer newLineRule, Integer newAfter,
                                      Boolean newAutoBefore, Boolean newAutoAfter) {
        return new SpacingProperty((newBefore != null ? newBefore : this.before),
                (newLine != null ? newLine : this.line),
                (newLineRule != null ? newLineRule : this.lineRule),
                (newAfter != null ? newAfter : this.after),
                (newAutoBefore != null ? newAutoBefore : this.autoBefore),
                (newAutoAfter != null ? newAutoAfter : this.autoAfter));
    }

    public Integer getBefore() {
        return before;
    }

    public Integer getLine() {
        return line;
    }

    /**
     * Get the line spacing - auto, at least, or exact.
     * @return One of: LINE_RULE_AUTO, LINE_RULE_EXACT, LINE_RULE_AT_LEAST.
     */
    public Integer getLineRule() {
        return lineRule;
    }

    public Integer getAfter() {
        return after;
    }

    /**
     * Get the autoBefore.
     * @return the autoBefore
     */
    public Boolean getAutoBefore() {
        return autoBefore;
    }

    /**
     * Get the autoAfter.
     * @return the autoAfter
     */
    public Boolean getAutoAfter() {
        return autoAfter;
    }

    /**
     * Return how much vertical space before our top to do - uses standard collapsing rules for paragraphs.
     * @param prevElement Direct ancestor preceeding us, or null if top element in it's parent.
     * @return the vertical space to offset our top by. Can be 0.
     */
    public int collapseBefore(SpacingProperty prevElement) {
        // The previous element's after is called with a null next element, which stops the two
        // methods from calling each other forever.
        int yBefore = (prevElement == null ? 0 : prevElement.collapseAfter(0, null));
        // Unboxing throws NullPointerException if before is null.
        int yMe = before;
        // Gaps collapse to the larger value rather than adding: 120 after and 200 before give 200.
        return Math.max(yBefore, yMe);
    }

    /**
     * Return how much vertical space place below our bottom/depth to do - uses standard collapsing rules for paragraphs.
     * @param myLastLineHt  my last line height; not used.
     * @param nextElement Element directly following us, or null if last element in its parent.
     * @return the vertical space to offset our bottom/depth by (add to it). Can be 0.
     */
    public int collapseAfter(int myLastLineHt, SpacingProperty nextElement) {
        // The next element's before is called with a null previous element, which keeps the
        // recursion one level deep.
        int yAfter = (nextElement == null ? 0 : nextElement.collapseBefore(null));
        int yMe = after;
        return Math.max(yAfter, yMe);
    }

    /**
     * Compares before, line, lineRule and after; autoBefore and autoAfter are not compared.
     *
     * @param o object to compare with.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpacingProperty that = (SpacingProperty) o;

        if (before != null ? !before.equals(that.before) : that.before != null) return false;
        if (line != null ? !line.equals(that.line) : that.line != null) return false;
        if (lineRule != null ? !lineRule.equals(that.lineRule) : that.lineRule != null) return false;
        if (after != null ? !after.equals(that.after) : that.after != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (before != null ? before.hashCode() : 0);
        result = 31 * result + (line != null ? line.hashCode() : 0);
        result = 31 * result + (lineRule != null ? lineRule.hashCode() : 0);
        result = 31 * result + (after != null ? after.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SpacingProperty{" +
                "before=" + before +
                ", line=" + line +
                ", lineRule=" + lineRule +
                ", after=" + after +
                '}';
    }

    /**
     * Create a copy of this object with before and after scaled; autoBefore and autoAfter are not copied.
     *
     * @param pct  Percent to scale by - 0 is 0, 200 is twice as big, 50 is half as big.
     */
    public SpacingProperty scale(double pct) {
        // The scaled copy keeps line and lineRule unchanged and drops the auto flags.
        return new SpacingProperty(Element.scaleWidth(this.before, pct), this.line, this.lineRule,
                Element.scaleWidth(this.after, pct));
    }

    private final Integer before;           // in twips
    private final Integer line;             // in twips
    private final Integer lineRule;         // in Enum values LINE_RULE_EXACT, LINE_RULE_AT_LEAST, LINE_RULE_AUTO
    private final Integer after;            // in twips

    /**
     * Auto spacing flags; not part of equals or hashCode.
     */
    private Boolean autoBefore;
    private Boolean autoAfter;
}
