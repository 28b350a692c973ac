package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Body text style of a slide master (p:bodyStyle): its children are dispatched with bodyLvlHandlers.
 */
class BodyStyleHandler extends ElementHandler {
    /**
     * No attribute of p:bodyStyle is read; only its level children are dispatched.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.bodyLvlHandlers);
    }
}
