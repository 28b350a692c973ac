/*
 * Enters text body state when txBody opens and does nothing when it closes. Each paragraph
 * directly under p:txBody leaves the parser in between-paragraphs state as it ends.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded txBody tag.
 */
class TxBodyHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        hp.setState(PptxParser.STATE_TX_BODY);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
    }
}
