/*
 * Opening caption tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class CaptionTag extends AttributedTag {

    public CaptionTag(String tagAttrs) {
        super("caption", tagAttrs);
    }
}
