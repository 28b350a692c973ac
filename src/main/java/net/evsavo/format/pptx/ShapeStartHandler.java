package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles new shape.
 * <p/>
 */
class ShapeStartHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children of the shape are dispatched with bgHandlers.
        parser.setHandlers(PptxParser.bgHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
    }
}
