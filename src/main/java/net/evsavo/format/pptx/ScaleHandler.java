package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * View scale (p:scale): its children are dispatched with scaleHandlers.
 */
class ScaleHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Only the handler set changes here; no fragment is pushed and state is kept.
        parser.setHandlers(PptxParser.scaleHandlers);
    }
}
