/*
 * Closing li tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class LiEndTag extends EndTagBase {

    public LiEndTag() {
        super("li");
    }
}
