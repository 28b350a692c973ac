/*
 * Captures the element's subtree as a fragment. On close, on slide parts only, its root is applied
 * as paragraph properties to the current paragraph; layouts and masters discard it.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded slide fragment tag.
 */
class SlideFragmentHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        pushElement(hp);
        hp.setState(PptxParser.STATE_SLIDE_FRAGMENT);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
        XmlDocument frag = popFragment(hp);
        if (hp.currentPart instanceof SlidePart)
            hp.currentState().para.applyPPr(frag.getRoot());
    }
}
