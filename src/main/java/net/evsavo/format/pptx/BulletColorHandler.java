package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Bullet colour of a list level (a:buClr): its children are dispatched with schemeClrHandlers.
 */
class BulletColorHandler extends ElementHandler {
    /**
     * No attribute of a:buClr is read; its colour child is dispatched with schemeClrHandlers.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.schemeClrHandlers);
    }
}
