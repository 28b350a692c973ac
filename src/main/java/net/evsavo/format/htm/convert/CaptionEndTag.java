/*
 * Closing caption tag, with no attributes, that can link to its open tag.
 */
package net.evsavo.format.htm.convert;

class CaptionEndTag extends EndTagBase {

    public CaptionEndTag() {
        super("caption");
    }
}
