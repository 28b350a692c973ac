/*
 * Reads a picture element into the parser's current picture. At the start it buffers the element,
 * creates the picture and its PictureShape, and switches to the picture-child handlers. At the end
 * it stores the buffered XML on the shape, assigns an id and, on slide parts, adds a legitimate
 * picture to the body. Between start and end, parser.pict and parser.shape hold this picture, and
 * the end clears both.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

class ShapeElementHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        // Start a new fragment
        pushElement(parser);

        // Add an empty paragraph and run when the body ends with a table
        if(parser.currentState().body != null && parser.currentState().body.size() > 0 && parser.currentState().body.getLast() instanceof ElementTable) {
            parser.currentState().body.add(new ElementPara());
            parser.currentState().body.add(new ElementChar());
        }

        parser.createPict();

        // Create the OOXML model for this shape
        parser.shape = new PictureShape(parser.pict);

        // Get ready to parse the contents
        parser.setHandlers(PptxParser.picHandlers);
        parser.setState(parser.STATE_SHAPE_BODY);

    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        XmlDocument frag = popFragment(parser);
        parser.shape.setDoc(frag);

        parser.shape = null;

        if (parser.useGroupIds) {
            // Ids come from groupIdCounter, and the flag is set only if the post-increment leaves
            // it negative. For example, -2 gives id -2 and the counter becomes -1, so the flag is
            // set; -1 gives id -1 and the counter becomes 0, so it is not.
            parser.pict.setId((long)parser.groupIdCounter++);
            if (parser.groupIdCounter < 0)
                parser.pict.setPictFlag(true);
        } else {
            // This consumes shapeIdCounter, which text boxes also use, and the flag is always set.
            parser.pict.setId((long)parser.shapeIdCounter++);
            parser.pict.setPictFlag(true);
        }

        if (parser.currentPart instanceof SlidePart) {
            if(parser.pict.isLegit()) {
                // Top-level pictures (shapeDepth 0) go in at insertIndex, which then advances;
                // nested pictures are appended.
                if(parser.shapeDepth > 0) {
                    parser.currentState().body.add(parser.pict);
                } else {
                    parser.currentState().body.insertAt(parser.insertIndex++, parser.pict);
                }
            }
        }

        parser.pict = null;
    }
}
