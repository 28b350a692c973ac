package net.evsavo.format.htm.convert;

/**
 * Represents the tag that ends a "font" environment.
 *
 */
class FontEndTag extends EndTagBase {
    /**
     * Only the name is passed; a closing font tag carries no attributes.
     */
    public FontEndTag() {
        super("font");
    }
}
