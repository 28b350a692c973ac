package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Shape properties (p:spPr): transform, geometry, fill and line. The element is kept under
 * the shape's node and stored as the shape's properties. Its children are dispatched with
 * shapeSpPrHandlers.
 */
class ShapePropsHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The spPr subtree is buffered as its own fragment until the element ends.
        pushElement(parser);
        parser.setHandlers(PptxParser.shapeSpPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        // Outside a shape the popped fragment is dropped, but the pop still keeps the stack
        // balanced.
        if (parser.shape != null)
            parser.shape.setSpPr(frag.getRoot());
    }
}
