package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Handles a picture shape: buffers its XML, builds a PictureShape and, on close, numbers the
 * picture and places it in the slide body.
 */
class ShapeElementHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        // Start a new fragment
        pushElement(parser);

        // Add an empty paragraph and run when the body ends with a table
        if(parser.currentElement().body != null && parser.currentElement().body.size() > 0 && parser.currentElement().body.last() instanceof ElementTable) {
            // A paragraph and run after a trailing table give following content somewhere to
            // attach.
            parser.currentElement().body.add(new ElementPara());
            parser.currentElement().body.add(new ElementChar());
        }

        // Called before the PictureShape is built from currentPict, so startShape is expected to
        // have set up the picture.
        parser.startShape();

        // Create the OOXML model for this shape
        parser.currentShape = new PictureShape(parser.currentPict);

        // Get ready to parse the contents
        parser.setState(parser.STATE_SHAPE_BODY);

    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        XmlDocument frag = popFragment(parser);
        // currentShape must still be set here; it is cleared right after.
        parser.currentShape.setDoc(frag);

        parser.currentShape = null;

        if (parser.useGroupIds) {
            // Group ids are counted separately from shape ids; once the group counter wraps below
            // zero the sp tree flag is set as for ordinary shapes.
            parser.currentPict.setId((long)parser.groupIdCounter++);
            if (parser.groupIdCounter < 0)
                parser.currentPict.getSpTree().setValue(true);
        } else {
            parser.currentPict.setId((long)parser.shapeIdCounter++);
            parser.currentPict.getSpTree().setValue(true);
        }

        // Only slide parts receive the picture; on layouts and masters it is dropped.
        if (parser.currentContainer instanceof SlidePart) {
            if(parser.currentPict.isLegit()) {
                // Inside a group the picture is appended; at top level it is inserted at
                // insertIndex, which then advances so later pictures keep document order.
                if(parser.groupStack.size() > 0) {
                    parser.currentBody().add(parser.currentPict);
                } else {
                    parser.currentBody().insert(parser.insertIndex++, parser.currentPict);
                }
            }
        }

        // Cleared on every path, including when the picture was not added.
        parser.currentPict = null;
    }
}
