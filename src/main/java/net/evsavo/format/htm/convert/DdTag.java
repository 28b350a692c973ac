/*
 * Opening dd tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class DdTag extends AttributedTag {

    public DdTag(String tagAttrs) {
        super("dd", tagAttrs);
    }
}
