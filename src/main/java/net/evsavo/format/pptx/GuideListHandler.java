package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the guide list (a:gdLst) of a custom geometry.
 * <p/>
 */
class GuideListHandler extends ElementHandler {
    /**
     * The map set here governs only the children of this a:gdLst.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with gdHandlers.
        parser.setHandlers(PptxParser.gdHandlers);
    }
}
