/*
 * Enters fill state on a grpFill element, as the blipFill handlers do, without reading attributes;
 * closing it changes nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded grpFill tag.
 */
class GrpFillHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        hp.setState(PptxParser.STATE_FILL);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TinyException, TemplateParseException {
    }
}
