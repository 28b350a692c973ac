/*
 * Opening big tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class BigTag extends AttributedTag {

    public BigTag(String tagAttrs) {
        super("big", tagAttrs);
    }
}
