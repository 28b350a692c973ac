/*
 * End tag of the html element; its name is matched, ignoring case, against the open tag.
 */
package net.evsavo.format.htm.convert;

class HtmlEndTag extends EndTagBase {
    public HtmlEndTag() {
        super("html");
    }
}
