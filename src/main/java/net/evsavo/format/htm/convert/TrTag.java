package net.evsavo.format.htm.convert;

/**
 * Represents table row Html tag
 */
class TrTag extends AttributedTag {

    public TrTag(String tagAttrs) {
        super("tr", tagAttrs);
    }

    /*Text elements are not added as children of the &lt;tr&gt; tag.*/

    @Override
    public void addChild(HtmlElementBase newChildElement) {
        // Text placed directly in a row is discarded; only non-text children reach the base class.
        if (newChildElement instanceof TextElement) {
            return;
        }

        super.addChild(newChildElement);
    }
}
