package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the adjust handle list (a:ahLst) of a custom geometry.
 * <p/>
 */
class AdjustHandleListHandler extends ElementHandler {
    /**
     * Only the child handler table changes; no attribute of a:ahLst is read.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with ahHandlers.
        parser.setHandlers(PptxParser.ahHandlers);
    }
}
