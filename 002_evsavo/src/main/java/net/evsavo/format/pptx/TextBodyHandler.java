package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class TextBodyHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        // The element is pushed first so the closing popFragment returns the whole text body.
        pushElement(state);
        state.pushState(PptxParser.STATE_TXBODY);
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(state);
        // state.target must be set here; the text body goes to the shape that is being built.
        state.target.setTextBody(frag.getRoot());
    }
}
