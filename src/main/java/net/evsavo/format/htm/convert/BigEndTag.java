/*
 * Closing big tag, an attribute-less end tag that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class BigEndTag extends EndTagBase {

    public BigEndTag() {
        super("big");
    }
}
