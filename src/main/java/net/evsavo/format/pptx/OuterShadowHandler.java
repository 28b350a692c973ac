package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Outer shadow effect (a:outerShdw): its children are dispatched with srgbSchemeHandlers.
 */
class OuterShadowHandler extends ElementHandler {
    /**
     * The map is set on start, so the shadow's colour child goes to srgbSchemeHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.srgbSchemeHandlers);
    }
}
