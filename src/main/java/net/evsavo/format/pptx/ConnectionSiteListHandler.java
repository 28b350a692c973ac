package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Connection site list of a custom geometry (a:cxnLst): its children are dispatched with cxnHandlers.
 */
class ConnectionSiteListHandler extends ElementHandler {
    /**
     * Set on start, so cxnHandlers applies to each a:cxn inside the list.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.cxnHandlers);
    }
}
