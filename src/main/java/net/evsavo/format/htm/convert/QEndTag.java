package net.evsavo.format.htm.convert;

/**
 * End tag of a &lt;q&gt; element.
 *
 */
class QEndTag extends EndTagBase {
    public QEndTag() {
        // Only the tag name is passed; closing q tags take no attributes.
        super("q");
    }
}
