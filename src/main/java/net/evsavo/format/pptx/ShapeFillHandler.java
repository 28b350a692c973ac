package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles shape fill properties (p:spPr).
 * <p/>
 */
class ShapeFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with ahHandlers.
        parser.setHandlers(PptxParser.ahHandlers);
    }
}
