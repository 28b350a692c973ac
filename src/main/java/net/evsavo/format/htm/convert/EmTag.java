package net.evsavo.format.htm.convert;

/**
 * Start tag class for &lt;em&gt; tag.
 */
class EmTag extends AttributedTag {
    /**
     * Attributes are handed on as the raw string from the source.
     */
    public EmTag(String tagAttrs) {
        super("em", tagAttrs);
    }
}
