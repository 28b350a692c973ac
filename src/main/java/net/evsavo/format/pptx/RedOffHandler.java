package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Empty; a:redOff is ignored, leaving state unchanged.
 */
class RedOffHandler extends ElementHandler {
    /**
     * Overriding with an empty body skips the base startElement entirely.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }
}
