/*
 * Captures a shape object's subtree as an XML fragment in shape-object state. On close, when no
 * shape is being built, the fragment is added to the shape tree, as graphic fragments are.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded shape object tag.
 */
class ShapeObjectHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        pushElement(hp);
        hp.setState(PptxParser.STATE_SHAPE_OBJECT);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(hp);
        if (hp.shape == null)
            hp.spTree.addChild(() -> frag);
    }
}
