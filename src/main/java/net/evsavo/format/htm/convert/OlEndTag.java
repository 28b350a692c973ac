/*
 * Closing ol tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class OlEndTag extends EndTagBase {

    public OlEndTag() {
        super("ol");
    }
}
