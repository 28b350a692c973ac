/*
 * Closing body tag, an attribute-less end tag for the document body.
 */
package net.evsavo.format.htm.convert;

class BodyEndTag extends EndTagBase {

    public BodyEndTag() {
        super("body");
    }
}
