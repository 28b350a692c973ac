/*
 * Opening kbd tag holding its raw attribute string and its child elements.
 */
package net.evsavo.format.htm.convert;

class KbdTag extends AttributedTag {

    public KbdTag(String tagAttrs) {
        super("kbd", tagAttrs);
    }
}
