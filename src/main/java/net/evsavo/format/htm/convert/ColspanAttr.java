/*
 * Colspan attribute whose integer value is floored at 1, with non-numbers giving 1.
 */
package net.evsavo.format.htm.convert;

class ColspanAttr extends NamedAttribute {

    public ColspanAttr(String value, TagElement tag) {
        super(HtmlAttrNames.COLSPAN, value, tag);
    }
}
