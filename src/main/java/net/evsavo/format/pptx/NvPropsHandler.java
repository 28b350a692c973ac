package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Application non-visual properties; holds the placeholder reference (p:nvPr): its children are dispatched with phHandlers.
 */
class NvPropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The map is set on start, so a placeholder reference under p:nvPr goes to phHandlers.
        parser.setHandlers(PptxParser.phHandlers);
    }
}
