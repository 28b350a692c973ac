package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Default paragraph properties of a list style (a:defPPr): its children are dispatched with defRPrHandlers.
 */
class DefaultParaPropsHandler extends ElementHandler {
    /**
     * Switches to defRPrHandlers, so the a:defRPr under a:defPPr is the child handled here.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.defRPrHandlers);
    }
}
