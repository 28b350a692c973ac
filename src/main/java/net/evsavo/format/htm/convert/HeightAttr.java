/*
 * Height attribute parsed by ValueAttribute into twips, pixels or percent.
 */
package net.evsavo.format.htm.convert;

class HeightAttr extends ValueAttribute {

    public HeightAttr(String value, TagElement tag) {
        super(HtmlAttrNames.HEIGHT, value, tag);
    }
}
