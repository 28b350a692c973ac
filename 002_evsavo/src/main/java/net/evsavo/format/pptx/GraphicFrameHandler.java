package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * ElementHandler for dealing with events in a graphicFrame part tree
 */
class GraphicFrameHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);
        state.pushState(PptxParser.STATE_GRAPHIC_FRAME);
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        // The fragment is always popped so the element stack stays balanced, even when it is
        // dropped.
        XmlDocument frag = popFragment(state);
        // Only kept when inside a p:graphicFrame
        if (!state.elementStack.hasAncestor("p:graphicFrame"))
            return;

        state.frame().shapeHolder.add(frag.getRoot());
    }
}
