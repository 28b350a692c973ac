/*
 * Opening i tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class ItalicTag extends AttributedTag {

    public ItalicTag(String tagAttrs) {
        super("i", tagAttrs);
    }
}
