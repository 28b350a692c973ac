package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the background (p:bg) of a slide, layout or master.
 * <p/>
 */
class BgHandler extends ElementHandler {

    /**
     * No attribute of p:bg is read; its children carry the background.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children of the background are dispatched with bgHandlers.
        parser.setHandlers(PptxParser.bgHandlers);
    }

    /**
     * Empty on purpose: closing p:bg needs no work here.
     */
    @Override
    void endElement(PptxParser parser, String qName) {
    }
}
