/*
 * Moves the parser into fill state when an embedded blipFill opens. This is the same state the
 * blipFill and grpFill handlers set; attributes are not read and closing does nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded blipFill tag.
 */
class EmbeddedBlipFillHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        hp.setState(PptxParser.STATE_FILL);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TinyException, TemplateParseException {
    }
}
