package net.evsavo.format.htm.convert;

/**
 * Keeps the href value as given, with no parsing.
 */
class HrefAttr extends HtmlAttribute {

    public HrefAttr(String value, HtmlTag2 tag) {
        super(HtmlAttrNames.HREF, value, tag);
    }
}
