package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * xfrm tag.
 */
class XfrmHandler extends ElementHandler {

    /**
     * Enters xfrm state; the transform is read by other handlers.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        hp.setState(PptxParser.STATE_XFRM);
    }

    /**
     * Empty so closing xfrm does not trigger default end handling.
     */
    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
    }
}
