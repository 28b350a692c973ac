package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Default run properties of a paragraph or list level (a:defRPr): its children are dispatched with rPrHandlers.
 */
class LevelDefaultRunPropsHandler extends ElementHandler {
    /**
     * Shares rPrHandlers, so a level's default run properties read like a run's own properties.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.rPrHandlers);
    }
}
