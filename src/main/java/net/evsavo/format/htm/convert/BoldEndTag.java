/*
 * Closing b tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class BoldEndTag extends EndTagBase {

    public BoldEndTag() {
        super("b");
    }
}
