/*
 * Tag with any caller-given name and no attribute string.
 */
package net.evsavo.format.htm.convert;

class GenericTag extends TagElement {

    public GenericTag(String tagName) {
        super(tagName, null);
    }
}
