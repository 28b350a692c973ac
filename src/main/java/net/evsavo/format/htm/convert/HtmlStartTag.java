package net.evsavo.format.htm.convert;

/**
 * Start tag of the &lt;html&gt; element.
 *
 */
class HtmlStartTag extends AttributedTag {
    public HtmlStartTag(String tagAttrs) {
        super("html", tagAttrs);
    }

    // Text elements are not added as children of the &lt;html&gt; tag.

    @Override
    public void addChild(HtmlElementBase newChildElement) {
        // Text is returned from before the base class sees it, so it never becomes a child of this
        // element.
        if (newChildElement instanceof TextElement) {
            return;
        }

        super.addChild(newChildElement);
    }
}
