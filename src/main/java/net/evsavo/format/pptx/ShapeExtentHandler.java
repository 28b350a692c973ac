/*
 * Buffers a transform element. At its end it hands the element to the current shape, if there is
 * one, and sets the current picture's extent and offset from the a:ext and a:off children,
 * converted from EMU to twips.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.drawing.Extent;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.UnitConverter;

class ShapeExtentHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        parser.setState(parser.STATE_XFRM);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        XmlElement2 xfrm = frag.getRoot();

        if (parser.shape != null)
            parser.shape.setXfrm(frag.getRoot());
        if (xfrm != null) {
            // Capture xfrm so the picture is sized and placed as displayed.
            XmlElement2 ndExt = (XmlElement2)xfrm.selectSingleNode(ElementHandler.namespaces, "./a:ext");
            // A missing a:ext or a:off, a missing current picture, or a non-integer attribute
            // makes this throw.
            int extX = Integer.parseInt(ndExt.getAttributeValue("cx"));
            int extY = Integer.parseInt(ndExt.getAttributeValue("cy"));
            // Each dimension is clamped to at least 1 twip, so cx="0" still gives a width of 1;
            // offsets are not clamped.
            parser.pict.setExtent(new Extent(Math.max(UnitConverter.emuToTwips((float)extX), 1), Math.max(UnitConverter.emuToTwips((float)extY), 1)));
            XmlElement2 ndOff = (XmlElement2)xfrm.selectSingleNode(ElementHandler.namespaces, "./a:off");
            int offX = Integer.parseInt(ndOff.getAttributeValue("x"));
            int offY = Integer.parseInt(ndOff.getAttributeValue("y"));
            parser.pict.left = UnitConverter.emuToTwips((float)offX);
            parser.pict.top = UnitConverter.emuToTwips((float)offY);
        }
    }
}
