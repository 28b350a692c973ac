package net.evsavo.format.pptx;

import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Parser element handler that does nothing. Can be used to bypass certain elements
 */
class NoopHandler extends ElementHandler {

    /**
     * Neither start nor end changes state or pushes, so the element and its state are left as they
     * were.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
    }
}
