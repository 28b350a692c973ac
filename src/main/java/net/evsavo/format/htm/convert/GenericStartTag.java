package net.evsavo.format.htm.convert;

/**
 * Start tag with an arbitrary tag name. It keeps no children and no attributes.
 *
 */
class GenericStartTag extends AttributedTag {

    /**
     * An empty attribute string, not null, so source attributes are never kept for arbitrary start
     * tags.
     */
    public GenericStartTag(String tagName) {
        super(tagName, "");
    }

    /*Adding any child to a GenericStartTag is a no op.*/
    @Override
    public void addChild(HtmlElementBase newChildElement) {
    }

    /**
     * Removes a child from the child list. For this, always a no op.
     * @param index 0-based index of the child to be removed.
     * */
    @Override
    public void removeChild(int index) {
    }

    /**
     * Returns the number of child nodes.
     * @return Returns the number of child nodes - always 0.
     * */
    @Override
    public int getChildCount() {
        // Always 0 because addChild drops every child, so loops over children never run.
        return 0;
    }

    /**
     * Returns the child node at the specified index.
     * @return Returns the child node - for this, always null.
     * */
    @Override
    public HtmlElementBase getChild(int index) {
        // Returns null for any index, even negative or too large, instead of throwing.
        return null;
    }

    /**
     * Returns a boolean value indicating whether an element has the specified attribute. 
     * @param name Name of the attribute to look for.
     * @return This implementation always returns false.
     * */
    @Override
    public boolean hasAttribute(String name) {
        // The name is not examined; even null yields false.
        return false;
    }
}
