package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Text body properties (a:bodyPr): its children are dispatched with autofitHandlers.
 */
class BodyPropsHandler extends ElementHandler {
    /**
     * No attribute of a:bodyPr is read here; only its autofit children are dispatched.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.autofitHandlers);
    }
}
