package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Empty; shadow elements are ignored, leaving state unchanged.
 */
class ShadowStartHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }
}
