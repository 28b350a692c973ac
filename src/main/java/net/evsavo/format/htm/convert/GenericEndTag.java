package net.evsavo.format.htm.convert;

/**
 * End tag with an arbitrary tag name.
 *
 */
class GenericEndTag extends EndTagBase {
    /**
     * The name is passed as given, so any end tag without its own class fits here.
     */
    public GenericEndTag(String tagName) {
        super(tagName);
    }

    /**
     * Returns a boolean value indicating whether an element has the specified attribute. 
     * @param name Name of the attribute to look for.
     * @return This implementation always returns false.
     * */
    @Override
    public boolean hasAttribute(String name) {
        // The name is ignored, so even null yields false.
        return false;
    }
}
