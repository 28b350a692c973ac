package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Connection site of a custom geometry (a:cxn): its children are dispatched with cxnPosHandlers.
 */
class ConnectionSiteHandler extends ElementHandler {
    /**
     * Set on start, so cxnPosHandlers governs only this a:cxn's children, not its siblings.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.cxnPosHandlers);
    }
}
