package net.evsavo.document.element;

/**
 * For an item that can be kept with the next one or kept together.
 */
public interface IElementParaBreak {

    /**
     * Whether this item should stay with the next one.
     *
     * @return true if it should stay with the next one.
     */
    public boolean isKeepWithNext();

    /**
     * Set whether this item should stay with the next one.
     *
     * @param keepWithNext true if it should stay with the next one.
     */
    public void setKeepWithNext(boolean keepWithNext);

    /**
     * Whether this item should be kept together.
     *
     * @return true if it should be kept together.
     */
    public boolean isKeepTogether();

    /**
     * Set whether this item should be kept together.
     *
     * @param keepTogether true if it should be kept together.
     */
    public void setKeepTogether(boolean keepTogether);
}
