package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Empty; clip elements are ignored and state is unchanged.
 */
class ClipStartHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }
}
