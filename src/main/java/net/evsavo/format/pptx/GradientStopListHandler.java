package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Gradient stop list (a:gsLst): its children are dispatched with gsHandlers.
 */
class GradientStopListHandler extends ElementHandler {
    /**
     * The map is set on start, so each a:gs in the list goes to gsHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.gsHandlers);
    }
}
