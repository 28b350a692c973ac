/*
 * Closing kbd tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class KbdEndTag extends EndTagBase {

    public KbdEndTag() {
        super("kbd");
    }
}
