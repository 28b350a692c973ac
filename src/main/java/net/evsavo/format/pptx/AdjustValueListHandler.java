package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Adjust value list of a geometry (a:avLst): its children are dispatched with avLstGdHandlers.
 */
class AdjustValueListHandler extends ElementHandler {
    /**
     * No attribute of a:avLst is read; only the child handler table changes.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.avLstGdHandlers);
    }
}
