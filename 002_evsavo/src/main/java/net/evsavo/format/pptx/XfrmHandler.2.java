package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.BaseFormat.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class XfrmHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        // The element is pushed first so the closing popFragment returns this transform subtree.
        pushElement(state);
        state.pushState(PptxParser.STATE_XFRM);
    }

    void endElement(PptxParser state, String name) throws TemplateParseException {
        XmlDocument frag = popFragment(state);
        XmlElement2 xfrm = frag.getRoot();
        // Only SpShape targets take the transform; for any other target the fragment is dropped.
        if (state.target instanceof SpShape) {
            ((SpShape) state.target).setListStyle(xfrm);
        }
    }
}
