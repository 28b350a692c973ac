/*
 * Closing dd tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class DdEndTag extends EndTagBase {

    public DdEndTag() {
        super("dd");
    }
}
