package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Non-visual properties of a connector (p:nvCxnSpPr): its children are dispatched with cxnNvHandlers.
 */
class NvConnectorPropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The map is set on start, so it governs only this connector's non-visual children.
        parser.setHandlers(PptxParser.cxnNvHandlers);
    }
}
