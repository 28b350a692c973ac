package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles the background properties (p:bgPr).
 * <p/>
 */

class BgPrHandler extends ElementHandler {
    /**
     * No attribute of p:bgPr is read; the fill comes only from its children.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Children of the background properties are dispatched with fillHandlers; endElement does nothing.
        parser.setHandlers(PptxParser.fillHandlers);
    }

    /**
     * Empty: closing p:bgPr needs no further work.
     */
    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
    }
}
