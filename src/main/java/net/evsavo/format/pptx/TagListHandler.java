package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Root of a tags part (p:tagLst): its children are dispatched with tagHandlers.
 */
class TagListHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Individual tags are read by tagHandlers; this handler only switches the table.
        parser.setHandlers(PptxParser.tagHandlers);
    }
}
