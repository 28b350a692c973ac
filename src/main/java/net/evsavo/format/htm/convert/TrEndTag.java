package net.evsavo.format.htm.convert;

/**
 * End tag of a &lt;tr&gt; element.
 *
 */
class TrEndTag extends EndTagBase {
    public TrEndTag() {
        // End tag with no attributes; only "tr" reaches the base class.
        super("tr");
    }
}
