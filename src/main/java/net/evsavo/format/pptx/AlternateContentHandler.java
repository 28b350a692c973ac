package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Markup-compatibility content in a shape tree (mc:AlternateContent, as PowerPoint wraps a text box
 * holding an equation or ink): its mc:Fallback, the shapes written for readers without the
 * mc:Choice's extension, is read as a group's shapes are; the mc:Choice is left out.
 */
class AlternateContentHandler extends ElementHandler {
    /**
     * Only the handler table changes; that table, not this method, decides which branch is read.
     * No attributes are read.
     */
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.setHandlers(PptxParser.alternateContentHandlers);
    }
}
