package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Normal view properties (p:normalViewPr): its children are dispatched with restoredHandlers.
 */
class NormalViewPropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The map is set on start, so it governs only the p:normalViewPr element's children.
        parser.setHandlers(PptxParser.restoredHandlers);
    }
}
