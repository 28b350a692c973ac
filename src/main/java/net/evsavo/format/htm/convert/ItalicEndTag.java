/*
 * Closing i tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class ItalicEndTag extends EndTagBase {

    public ItalicEndTag() {
        super("i");
    }
}
