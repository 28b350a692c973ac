package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Looks for closing 'endParaRPr' tags as there is no real difference between ending on a 'endParaRPr' or 'p'.
 */
class EndParaRPrHandler extends ElementHandler {

    /**
     * Only switches the parser state; the closing tag needs no action because the paragraph end is
     * handled elsewhere.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        hp.setState(PptxParser.STATE_END_PARA_RPR);
    }

    /**
     * Intentionally empty so the base class end handling is not applied to endParaRPr.
     */
    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
    }
}
