/*
 * Closing dfn tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class DfnEndTag extends EndTagBase {

    public DfnEndTag() {
        super("dfn");
    }
}
