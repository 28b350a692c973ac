package net.evsavo.format.htm.convert;

/*This is an end &lt;div&gt; tag, representing the termination of a block area.*/
class DivEndTag extends EndTagBase {
    /**
     * End tags take no attribute string; only the name reaches the base class.
     */
    public DivEndTag() {
        super("div");
    }
}
