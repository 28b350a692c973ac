/*
 * Opening cite tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class CiteTag extends AttributedTag {

    public CiteTag(String tagAttrs) {
        super("cite", tagAttrs);
    }
}
