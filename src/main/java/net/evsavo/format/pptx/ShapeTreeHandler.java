/*
 * Handles a shape tree element. Its start pushes the element and enters the shape tree state, and
 * its end stores the collected XML on the current shape.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class ShapeTreeHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        // The element is pushed before the state, so popFragment at the end returns this subtree.
        pushElement(state);
        state.pushState(PptxParser.STATE_SHAPE_TREE);
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        // state.shape must be a GraphicFrame here, or the cast throws.
        XmlDocument frag = popFragment(state);
        ((GraphicFrame) state.shape).setDoc(frag);
    }
}
