package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A shape (p:sp) of a shape tree. Its XML is captured; the text body, properties and placeholder
 * reference are read by the handlers of its children; a placeholder joins the shape tree of the
 * part when its reference is read.
 */
class SpHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        parser.shape = new SpShape();
        parser.shapeDepth++;
        parser.setHandlers(PptxParser.nvSpHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        // A shape without p:txBody still gets an empty textbox, so every shape yields one.
        if (frag.getRoot().selectSingleNode(namespaces, "./p:txBody") == null)
            new TextboxShapeHandler().addEmpty(parser);
        parser.shape.setDoc(frag);
        parser.shapeDepth--;
        // shape is cleared after its XML is stored, so handlers outside a shape see null.
        parser.shape = null;
    }
}
