package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles a polar adjust handle (a:ahPolar).
 * <p/>
 */
class AhPolarHandler extends ElementHandler {
    /**
     * No attribute of a:ahPolar is read here.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with posHandlers.
        parser.setHandlers(PptxParser.posHandlers);
    }
}
