package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles color map override.
 * <p/>
 */
class ColorMapHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with clrMapOvrHandlers.
        parser.setHandlers(PptxParser.clrMapOvrHandlers);
    }
}
