/*
 * Turns a DrawingML transform element into shape and picture settings. startElement opens a
 * buffered fragment and switches to the transform state, and endElement pops that fragment, so the
 * two calls must pair around the element's children. The popped root is kept on the shape, and its
 * rotation and flips are copied only when a picture is also current.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Buffers an a:xfrm, stores it on the current shape and copies rotation and flips onto the current
 * picture.
 */
class RotationFlipHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        pushElement(parser);
        parser.setState(parser.STATE_XFRM);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        XmlElement2 xfrm = frag.getRoot();

        // With no current shape, nothing is stored and any current picture stays unchanged.
        if(parser.shape != null) {
            parser.shape.setXfrm(xfrm);

            if (parser.pict != null) {
                // rot is parsed as an integer; a non-numeric value throws.
                if (xfrm.hasAttribute("rot")) {
                    parser.pict.setRotation(Integer.valueOf(xfrm.getAttributeValue("rot")));
                }
                if (xfrm.hasAttribute("flipH")) {
                    // Each flip is set only when its attribute is present, so an absent one keeps
                    // the picture's earlier value.
                    parser.pict.setFlipH(Boolean.valueOf(parser.parseBoolean(xfrm.getAttributeValue("flipH"))));
                }
                if (xfrm.hasAttribute("flipV")) {
                    parser.pict.setFlipV(Boolean.valueOf(parser.parseBoolean(xfrm.getAttributeValue("flipV"))));
                }
            }
        }
    }
}
