package net.evsavo.format.htm.convert;

/**
 * End tag class for &lt;em&gt; tag.
 */
class EmEndTag extends EndTagBase {
    /**
     * No attribute string here; the base class receives only "em".
     */
    public EmEndTag() {
        super("em");
    }
}
