package net.evsavo.format.htm.convert;

/**
 * Covers "!--" comments. The whole text before the first space is kept as the name.
 */
class CommentTag extends TagElement {

    /**
     * The attribute text passed to the base is always null for a comment tag.
     */
    public CommentTag(String tagName) {
        super(tagName, null);
    }

}
