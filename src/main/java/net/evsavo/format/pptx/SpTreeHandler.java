package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * The shape tree (p:spTree) of a slide, layout or master: the shapes read below it go to the
 * shape tree of the current part.
 */
class SpTreeHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Without a current part, spTree stays as it was; endElement always resets it to null.
        if (parser.currentPart != null)
            parser.spTree = parser.currentPart.getState();
        parser.setHandlers(PptxParser.shapeTreeHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        parser.spTree = null;
    }
}
