package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles text body shape properties.
 * <p/>
 */
class TextBodyHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with picLocksHandlers.
        parser.setHandlers(PptxParser.picLocksHandlers);
    }
}
