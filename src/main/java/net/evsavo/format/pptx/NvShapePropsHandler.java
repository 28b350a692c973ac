package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the non-visual properties of a shape (p:nvSpPr).
 * <p/>
 */
class NvShapePropsHandler extends ElementHandler {

    /**
     * The map set here governs only the children of this p:nvSpPr.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with spNvHandlers.
        parser.setHandlers(PptxParser.spNvHandlers);
    }
}
