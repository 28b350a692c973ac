package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded srtuctured document tag.
 */
class SdtHandler extends ElementHandler {

    /**
     * The whole sdt subtree is captured as an XML fragment rather than parsed element by element.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        // Must run before the state change so the fragment starts at this tag.
        pushElement(hp);
        hp.setState(PptxParser.STATE_SDT);
    }

    /**
     * Hands the captured sdt subtree to the shape tree as a node.
     */
    @Override
    void endElement(PptxParser hp, String fullTag) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(hp);
        hp.spTree.addChild(() -> frag);
    }
}
