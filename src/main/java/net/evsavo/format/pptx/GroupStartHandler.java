package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles beginning of group shape.
 * <p/>
 */

class GroupStartHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Children of the group shape are dispatched with fillHandlers; endElement does nothing.
        parser.setHandlers(PptxParser.fillHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
    }
}
