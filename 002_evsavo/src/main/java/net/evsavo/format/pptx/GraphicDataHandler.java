package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded graphicData tag.
 */
class GraphicDataHandler extends ElementHandler {

    /**
     * Enters graphicData state; content is read by child handlers.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        hp.setState(PptxParser.STATE_GRAPHIC_DATA);
    }

    /**
     * Empty so closing graphicData needs no work here.
     */
    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
    }
}
