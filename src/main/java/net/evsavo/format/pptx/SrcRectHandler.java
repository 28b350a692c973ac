/*
 * Stores the crop parsed from the element's attributes by parseDrawingExtent on the picture being
 * built; with no current picture the element is ignored. PictureHandler later converts this crop
 * from fractions into twips.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Sets the crop of the current picture from the element's attributes.
 * <p/>
 */
class SrcRectHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        if (parser.pict != null)
            parser.pict.setCrop(PptxParser.parseDrawingExtent(parser.pict, attrs));
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
    }
}
