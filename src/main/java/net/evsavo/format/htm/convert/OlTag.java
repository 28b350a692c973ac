/*
 * Ordered list tag that accepts only non-text children and carries a list index, which stays -1
 * until setListIndex is called.
 */
package net.evsavo.format.htm.convert;

/**
 * Ordered list HTML tag.
 */
class OlTag extends AttributedTag {

    private int listIndex = -1;

    public OlTag(String tagAttrs) {
        super("ol", tagAttrs);
    }

    @Override
    public void addChild(HtmlElementBase newChildElement) {
        if (newChildElement instanceof TextElement) {
            //text children of the list are ignored
            return;
        }
        // Non-text children are added as usual and get this list as their parent.
        super.addChild(newChildElement);
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public int getListIndex() {
        return this.listIndex;
    }
}
