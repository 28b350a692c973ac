package net.evsavo.format.htm.convert;

/**
 * Start tag of a &lt;pre&gt; element.
 *
 */
class PreTag extends AttributedTag {
    public PreTag(String tagAttrs) {
        // The attribute text is passed to the base class unchanged.
        super("pre", tagAttrs);
    }
}
