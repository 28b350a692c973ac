/*
 * Pairs TagNames.ttTag with raw attribute text passed to AttributedTag.
 */
package net.evsavo.format.htm.convert;

class TeletypeTagWithAttrs extends AttributedTag {
    public TeletypeTagWithAttrs(String tagAttrs) {
        super(TagNames.ttTag, tagAttrs);
    }
}
