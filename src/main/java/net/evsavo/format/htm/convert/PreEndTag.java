package net.evsavo.format.htm.convert;

/**
 * End tag of a &lt;pre&gt; element.
 *
 */
class PreEndTag extends EndTagBase {
    public PreEndTag() {
        // No attributes for an end tag; only "pre" is passed on.
        super("pre");
    }
}
