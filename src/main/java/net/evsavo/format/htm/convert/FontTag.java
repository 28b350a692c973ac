package net.evsavo.format.htm.convert;

/**
 * Starts a "font" HTML environment.
 *
 */
class FontTag extends AttributedTag {
    /**
     * The attribute string is passed through to the base class untouched.
     */
    public FontTag(String tagAttrs) {
        super("font", tagAttrs);
    }
}
