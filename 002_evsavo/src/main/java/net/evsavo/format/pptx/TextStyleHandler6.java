package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles text style properties in the beginning of p:nvCxnSpPr.
 * <p/>
 */
class TextStyleHandler6 extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with spNvHandlers.
        parser.setHandlers(PptxParser.spNvHandlers);
    }
}
