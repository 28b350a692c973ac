/*
 * Pairs TagNames.underlineTag with raw attribute text passed to AttributedTag.
 */
package net.evsavo.format.htm.convert;

class UnderlineTagWithAttrs extends AttributedTag {
    public UnderlineTagWithAttrs(String tagAttrs) {
        super(TagNames.underlineTag, tagAttrs);
    }
}
