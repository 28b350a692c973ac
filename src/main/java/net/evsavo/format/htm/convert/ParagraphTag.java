/*
 * Opening p tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class ParagraphTag extends AttributedTag {

    public ParagraphTag(String tagAttrs) {
        super("p", tagAttrs);
    }
}
