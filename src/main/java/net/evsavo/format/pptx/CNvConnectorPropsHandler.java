package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Non-visual connector properties (p:cNvCxnSpPr): its children are dispatched with cxnSpLocksHandlers.
 */
class CNvConnectorPropsHandler extends ElementHandler {
    /**
     * No attribute of p:cNvCxnSpPr is read; only its lock child is dispatched.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.cxnSpLocksHandlers);
    }
}
