/*
 * End tag with a caller-given name and no attributes, used for headings.
 */
package net.evsavo.format.htm.convert;

class HeadingNoAttrTag extends EndTagBase {

    public HeadingNoAttrTag(String tagName) {
        super(tagName);
    }
}
