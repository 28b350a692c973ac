/*
 * Href attribute kept as its raw value, with no extra parsing done here.
 */
package net.evsavo.format.htm.convert;

class HrefAttr extends HtmlAttribute {

    public HrefAttr(String value, TagElement tag) {
        super(HtmlAttrNames.HREF, value, tag);
    }
}
