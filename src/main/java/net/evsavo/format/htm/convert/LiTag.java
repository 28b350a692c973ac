/*
 * Opening li tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class LiTag extends AttributedTag {

    public LiTag(String tagAttrs) {
        super("li", tagAttrs);
    }
}
