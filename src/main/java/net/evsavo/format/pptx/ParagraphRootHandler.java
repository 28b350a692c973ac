/*
 * Buffers a paragraph's XML subtree while STATE_PARA_ITEM is pushed. At the end, the fragment is
 * added to the shape tree as its own child, wrapped in a lambda, only when no shape is being
 * built.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class ParagraphRootHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);
        state.pushState(PptxParser.STATE_PARA_ITEM);
    }

    void endElement(PptxParser state, String name) throws TemplateParseException {
        XmlDocument frag = popFragment(state);
        if (state.shape == null)
            state.spTree.addChild(() -> frag);
    }
}
