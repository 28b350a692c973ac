/*
 * Start tag of a div element that carries two parser flags: whether non-blank text came before the
 * div, and whether the leading line break it implies has been handled.
 */
package net.evsavo.format.htm.convert;

/**
 * Represents an HTML &lt;div&gt; tag, creating a block area.
 *
 */
class DivTag extends AttributedTag {

    private boolean newLineBefore = false;
    /**
     * Set once a skipped first text or a paragraph inside the div has taken that line break.
     */
    private boolean newLineBeforeAccountedFor = false;

    public DivTag(String tagAttrs) {
        super("div", tagAttrs);
    }

    public boolean getNewLineBefore() {
        return newLineBefore;
    }

    public void setNewLineBefore(boolean newLineBefore) {
        this.newLineBefore = newLineBefore;
    }

    public boolean getNewLineBeforeAccountedFor() {
        return newLineBeforeAccountedFor;
    }

    public void setNewLineBeforeAccountedFor(boolean newLineBeforeAccountedFor) {
        this.newLineBeforeAccountedFor = newLineBeforeAccountedFor;
    }
}
