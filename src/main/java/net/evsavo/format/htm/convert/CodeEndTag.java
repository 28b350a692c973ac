/*
 * Closing code tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class CodeEndTag extends EndTagBase {

    public CodeEndTag() {
        super("code");
    }
}
