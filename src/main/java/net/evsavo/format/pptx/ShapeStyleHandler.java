package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * The style (p:style) of a shape: its line, fill, effect and font references. The element is
 * stored as the shape's style.
 */
class ShapeStyleHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // Buffers p:style and its references as one fragment.
        pushElement(parser);
        parser.setHandlers(PptxParser.effectRefHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        // Outside a shape the fragment is popped and dropped, which keeps pushes and pops paired.
        if (parser.shape != null)
            parser.shape.setStyle(frag.getRoot());
    }
}
