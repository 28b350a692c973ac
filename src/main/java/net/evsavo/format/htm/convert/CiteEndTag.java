/*
 * Closing cite tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class CiteEndTag extends EndTagBase {

    public CiteEndTag() {
        super("cite");
    }
}
