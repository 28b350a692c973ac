package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Root of the core file properties part (cp:coreProperties): its children are dispatched with coreHandlers.
 */
class CorePropertiesHandler extends ElementHandler {
    /**
     * This is the part's root, so every property element of the part is dispatched with
     * coreHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.coreHandlers);
    }
}
