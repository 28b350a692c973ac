package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Gradient fill (a:gradFill): its children are dispatched with gradStopHandlers.
 */
class GradientFillHandler extends ElementHandler {
    /**
     * Set on start, so the stop list inside this gradient fill goes to gradStopHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.gradStopHandlers);
    }
}
