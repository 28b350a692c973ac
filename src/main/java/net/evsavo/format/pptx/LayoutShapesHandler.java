package net.evsavo.format.pptx;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPrinter;

/**
 * Handles p:spTree child elements in the beginning of p:sldLayout element.
 * <p/>
 */
class LayoutShapesHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        //Add para,  chars and shape to the body.
        if (parser.currentPart instanceof SlidePart) {
            // A paragraph and a character element open the section before any shapes are added.
            parser.currentState().body.add(new ElementPara());
            parser.currentState().body.add(new ElementChar());

            // The layout is found from the current slide's filename, and the master from the
            // layout's filename.
            final SlideLayout layout = parser.parts.findSlide(parser.getSlideFilename(parser.currentSlide));
            final SlideMaster master = parser.parts.findMaster(layout.getLayoutFilename());

            // Only PDF and printer output receive the master and layout elements.
            if (parser.report instanceof ProcessPdf || parser.report instanceof ProcessPrinter) {
                //Here we add elements of the master and the layout taking into account their order from the XML.
                for (Object e : master.getBody()) {
                    parser.currentState().body.add((Element) e);
                }
                for (Object e : layout.getBody()) {
                    parser.currentState().body.add((Element) e);
                }
            }
        }
        // The handler switch runs for every part type, not only for slides.
        parser.setHandlers(PptxParser.masterBgHandlers);
    }
}

