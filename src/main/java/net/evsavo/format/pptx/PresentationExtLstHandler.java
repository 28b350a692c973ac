package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Buffers the extension list (p:extLst) of the presentation and switches to paragraph state.
 */
class PresentationExtLstHandler extends ElementHandler {

    /**
     * Each start pushes one fragment that endElement pops exactly once, so the fragment stack
     * stays aligned.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        // Start a new fragment
        pushElement(parser);
        parser.setState(parser.STATE_PARAGRAPH);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // The result is dropped; popping keeps the stack balanced with startElement.
        popFragment(parser);
    }
}
