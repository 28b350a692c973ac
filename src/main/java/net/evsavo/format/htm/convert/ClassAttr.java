/*
 * Class attribute kept as its raw value, with no extra parsing done here.
 */
package net.evsavo.format.htm.convert;

class ClassAttr extends HtmlAttribute {

    public ClassAttr(String value, TagElement tag) {
        super(HtmlAttrNames.CLASS, value, tag);
    }
}
