/*
 * Sets the parser's tp state when the element opens. No attribute is read, and closing the element
 * leaves all parser state unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Begin tp structure.
 */
class TpHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        hp.setState(PptxParser.STATE_TP);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
    }
}
