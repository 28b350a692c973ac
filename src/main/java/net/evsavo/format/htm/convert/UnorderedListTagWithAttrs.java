package net.evsavo.format.htm.convert;

/**
 * This is the ul tag with an attribute string.
 */
class UnorderedListTagWithAttrs extends AttributedTag {
    public UnorderedListTagWithAttrs(String tagAttrs) {
        super(TagNames.ulTag, tagAttrs);
    }

    /**
     * Adds a child element to the list tag. Text elements are ignored;
     * all other elements are added.
     *
     * @param newChildElement the child element to add
     */
    @Override
    public void addChild(HtmlElementBase newChildElement) {
        // All text directly inside the list, including text that is not whitespace, is discarded.
        // Only non-text children are kept.
        if(newChildElement instanceof TextElement)
            return;
        super.addChild(newChildElement);
    }
}
