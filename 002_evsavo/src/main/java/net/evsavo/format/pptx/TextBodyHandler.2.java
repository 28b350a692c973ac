package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Buffers the text body subtree; the popped fragment is discarded.
 */
class TextBodyHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        // Start a new fragment
        pushElement(parser);

        parser.setState(parser.STATE_TEXT_BODY);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // The pop must match the push in startElement to keep the fragment stack balanced.
        popFragment(parser);
    }
}
