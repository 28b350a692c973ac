package net.evsavo.format.htm.convert;

/**
 * Start tag of a &lt;dt&gt; element.
 *
 * */

class DtTag extends AttributedTag {
    /**
     * The raw attribute text goes to the base class unchanged.
     */
    public DtTag (String tagAttrs) {
        super("dt", tagAttrs);
    }
}
