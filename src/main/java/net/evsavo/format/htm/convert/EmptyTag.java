package net.evsavo.format.htm.convert;

/**
 * Adds nothing to TagElement; it is the shared parent type of tags that enclose nothing.
 */
abstract class EmptyTag extends TagElement {

    /**
     * In HtmlParser, tags reaching the EmptyTag branch never change the current parent.
     */
    protected EmptyTag(String tagName, String tagAttrs) {
        super(tagName, tagAttrs);
    }

}
