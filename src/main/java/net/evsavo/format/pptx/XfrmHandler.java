/*
 * Captures an xfrm element as a fragment. On close, its root becomes the current shape's transform
 * when that shape is an SpShape; any other shape, or none, leaves the fragment unused.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * xfrm tag.
 */
class XfrmHandler extends ElementHandler {

    /**
     * Enters xfrm state; the transform is captured and read when it closes.
     */
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        // The subtree must be pushed here so that popFragment on close returns this xfrm element.
        pushElement(state);
        state.setState(PptxParser.STATE_XFRM);
        state.pushState(PptxParser.STATE_XFRM);
    }

    @Override
    void endElement(PptxParser state, String name) throws TemplateParseException {
        XmlDocument frag = popFragment(state);
        XmlElement2 xfrm = frag.getRoot();
        if (state.shape instanceof SpShape) {
            ((SpShape) state.shape).setXfrm(xfrm);
        }
    }
}
