/*
 * Reads the stretch element of a picture. At the start it sets the picture-stretch state and
 * installs the fill-rectangle handlers. At the end it gives the current picture a default stretch
 * if none was set.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

class PictureStretchHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
       parser.setState(parser.STATE_PICTURE_STRETCH);
       // The fill rectangle is read by its own handler.
       parser.setHandlers(PptxParser.fillRectHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // An existing stretch is kept, and nothing happens when there is no current picture;
        // otherwise an empty stretch with a null argument is added.
        if(parser.pict != null && parser.pict.getStretch() == null) {
            parser.pict.setStretch(new ElementPict.ElementStretch(null));
        }
    }
}
