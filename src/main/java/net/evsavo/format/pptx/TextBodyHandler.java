package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Buffers the text body subtree and hands it to the text box being built, if any; otherwise the
 * popped fragment is discarded.
 */
class TextBodyHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        // The element is pushed first so the closing popFragment returns the whole text body.
        // Start a new fragment
        pushElement(state);
        state.setState(PptxParser.STATE_TEXT_BODY);
        state.pushState(PptxParser.STATE_TXBODY);
    }

    @Override
    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        // The pop must match the push in startElement to keep the fragment stack balanced.
        XmlDocument frag = popFragment(state);
        // The text body goes to the text box that is being built.
        if (state.textbox != null)
            state.textbox.setTextBody(frag.getRoot());
    }
}
