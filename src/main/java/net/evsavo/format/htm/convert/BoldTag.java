/*
 * Opening b tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class BoldTag extends AttributedTag {

    public BoldTag(String tagAttrs) {
        super("b", tagAttrs);
    }
}
