/*
 * Both opening and closing an lstStyle element are no-ops here, so the parser's state and handlers
 * stay unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * lstStyle tag.
 */
class LstStyleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
    }
}
