package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Default run properties of the default paragraph properties (a:defRPr): its children are dispatched with rPrHandlers.
 */
class DefaultRunPropsHandler extends ElementHandler {
    /**
     * Shares rPrHandlers with the other run property elements, so default run properties read like
     * a run's.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.rPrHandlers);
    }
}
