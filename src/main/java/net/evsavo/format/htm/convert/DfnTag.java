package net.evsavo.format.htm.convert;

/**
 * Start tag of a &lt;dfn&gt; element.
 *
 */
class DfnTag extends AttributedTag {
    /**
     * The attribute string is passed to the base class as received.
     */
    public DfnTag(String tagAttrs) {
        super("dfn", tagAttrs);
    }
}
