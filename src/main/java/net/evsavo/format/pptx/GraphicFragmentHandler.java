/*
 * Captures a graphic element's subtree as an XML fragment in graphic-frame state. On close, if no
 * shape is being built, the fragment is added to the shape tree as a child.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded graphic fragment tag.
 */
class GraphicFragmentHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        pushElement(hp);
        hp.setState(PptxParser.STATE_GRAPHIC_FRAME);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
        XmlDocument frag = popFragment(hp);
        if (hp.shape == null)
            hp.spTree.addChild(() -> frag);
    }
}
