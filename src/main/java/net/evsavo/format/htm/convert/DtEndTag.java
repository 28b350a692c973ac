package net.evsavo.format.htm.convert;

/**
 * End tag of a &lt;dt&gt; element.
 *
 * */

class DtEndTag extends EndTagBase {
    /**
     * Only the tag name is passed; end tags take no attribute string.
     */
    public DtEndTag() {
        super("dt");
    }
}
