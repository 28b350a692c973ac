package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Run properties of the paragraph end mark (a:endParaRPr): its children are dispatched with rPrHandlers.
 */
class EndParaRunPropsHandler extends ElementHandler {
    /**
     * Shares rPrHandlers, so the end mark's properties read like a run's own properties.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.rPrHandlers);
    }
}
