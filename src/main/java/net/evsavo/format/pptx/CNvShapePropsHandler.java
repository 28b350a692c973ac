package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Non-visual drawing properties of a shape (p:cNvSpPr): its children are dispatched with spLocksHandlers.
 */
class CNvShapePropsHandler extends ElementHandler {
    /**
     * No attribute of p:cNvSpPr is read; only its lock child is dispatched.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.spLocksHandlers);
    }
}
