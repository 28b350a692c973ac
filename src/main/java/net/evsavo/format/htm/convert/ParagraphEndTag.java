/*
 * Closing p tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class ParagraphEndTag extends EndTagBase {

    public ParagraphEndTag() {
        super("p");
    }
}
