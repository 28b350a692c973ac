package net.evsavo.format.htm.convert;

/**
 * Start tag of a &lt;q&gt; element.
 *
 */
class QTag extends AttributedTag {
    public QTag(String tagAttrs) {
        // The raw attribute string goes to the base class as received.
        super("q", tagAttrs);
    }
}
