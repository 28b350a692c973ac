/*
 * Opening body tag; its addChild override only delegates, so children still get the usual parent
 * link.
 */
package net.evsavo.format.htm.convert;

class BodyTag extends AttributedTag {

    public BodyTag(String tagAttrs) {
        super("body", tagAttrs);
    }

    @Override
    public void addChild(HtmlElementBase newChildElement) {
        super.addChild(newChildElement);
    }
}
