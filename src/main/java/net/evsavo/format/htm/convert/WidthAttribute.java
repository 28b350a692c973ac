/*
 * Built by HtmlAttribute.create when an attribute name matches width, ignoring case.
 */
package net.evsavo.format.htm.convert;

class WidthAttribute extends ValueAttribute  {
    public WidthAttribute(String value, TagElement tag) {
        super(AttributeNames.widthAttr, value, tag);
    }
}
