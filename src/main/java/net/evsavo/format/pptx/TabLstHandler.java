package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Tab stop list of a paragraph (a:tabLst): its children are dispatched with tabHandlers.
 */
class TabLstHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Tab stops are read by tabHandlers; this handler only switches the table.
        parser.setHandlers(PptxParser.tabHandlers);
    }
}
