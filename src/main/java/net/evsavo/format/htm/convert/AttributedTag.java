/*
 * Keeps an ordered child list for tags that carry attributes, and links each added child back to
 * this tag as its parent so tree walks can go both ways.
 */
package net.evsavo.format.htm.convert;

import java.util.ArrayList;
import java.util.List;

abstract class AttributedTag extends TagElement{

    private final List<HtmlElementBase> children = new ArrayList<HtmlElementBase>();

    protected AttributedTag(String tagName, String tagAttrs) {
        super(tagName, tagAttrs);
    }

    public void addChild(HtmlElementBase newChildElement) {
        this.children.add(newChildElement);
        newChildElement.setParent(this);
    }

    public void removeChild(int index) {
        this.children.remove(index);
    }

    public int getChildCount() {
        return this.children.size();
    }

    public HtmlElementBase getChild(int i) {
        return this.children.get(i);
    }

    /**
     * Checks this tag first, then recurses up the parent chain; returns the nearest tag whose name
     * is in tagTypes and that has attr, or null once the root is passed.
     */
    public AttributedTag findAncestor(ArrayList<String> tagTypes, String attr) {
        if (tagTypes.contains(this.getTagName())
                && this.hasAttribute(attr)) {
            return this;
        }
        AttributedTag pTag = this.getParent();
        if (pTag == null) {
            return null;
        }
        return this.getParent().findAncestor(tagTypes, attr);
    }
}
