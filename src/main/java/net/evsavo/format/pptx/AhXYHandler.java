package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles an XY adjust handle (a:ahXY).
 * <p/>
 */
class AhXYHandler extends ElementHandler {
    /**
     * Uses its own table, ahXYPosHandlers, not the posHandlers of a:ahPolar.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with ahXYPosHandlers.
        parser.setHandlers(PptxParser.ahXYPosHandlers);
    }
}
