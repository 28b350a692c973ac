package net.evsavo.format.pptx;

import net.evsavo.document.element.powerpoint.ElementSlide;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.UnitConverter;
import net.evsavo.xmlreport.ProcessPptx;

/**
 * Handler for entering p:sld elements.
 */
class SlideHandler extends ElementHandler {

    @Override
    void startElement(PptxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException {
        super.startElement(parser, qName, attrs);

        pushElement(parser);

        // Resets the per-slide parser state before any child elements are parsed.
        parser.pendingType = -100;
        parser.slideActive = true;
        parser.depth = 0;

        // Flag this fragment as representing the beginning of a slide.
        String filenameOn = parser.partInfo.getFilename();
        String relsFilename = PptxParser.relsPathOf(filenameOn);

        // The slide part must already have been added to the content part; this takes the most
        // recent one.
        parser.currentPart = parser.currentSlidePart = parser.contentPart.getLastPart();

        String show = attrs.get("show");
        // Only an explicit "0" hides the slide.
        parser.currentSlidePart.setShow(!"0".equals(show));  // if no attribute, default to true

        String showMaster = attrs.get("showMasterSp");
        // The shapes flag is true only when the attribute is "0", and false when it is absent or
        // has any other value.
        parser.currentSlidePart.setShowMasterShapes("0".equals(showMaster)); // if no attribute, default to false

        filenameOn = BaseFormat.fileNameOf(filenameOn); // trim to just filename.
        parser.currentPart.setName(filenameOn);

        // this is the part that we'll be adding.
        ElementSlide newSlide = new ElementSlide(parser.document.getHeader().getSection(), false);

        // get the slide id, and use that with the rels obj to get the name. possibly null.
        String slideId = (String) parser.contentPart.getSlideIdsByFile().get(filenameOn);
        if (slideId != null) {
            newSlide.setSectionId((String) parser.contentPart.getSlideNamesById().get(slideId));
        }

        newSlide.setSourceSection(parser.currentSlidePart);

        newSlide.getLandscape().setValue(true);

        XmlElement2 slideSize = parser.contentPart.getSlideSize();

        // Throws NumberFormatException if cx or cy is missing or not an integer.
        String temp = slideSize.getAttributeValue("cx");
        int cx = Integer.parseInt(temp);
        temp = slideSize.getAttributeValue("cy");
        int cy = Integer.parseInt(temp);

        newSlide.getPaperWidth().setValue(UnitConverter.emuToTwips((float) cx));
        newSlide.getPaperHeight().setValue(UnitConverter.emuToTwips((float) cy));

        // Only the first slide has its page break cleared; later slides keep the default.
        if (parser.slideNumber == 0)
            newSlide.setPageBreak(0);

        parser.currentSlide = newSlide;
        parser.currentSlide.getPaperSize().setValue(filenameOn);

        parser.getDocument().body.append(parser.currentSlide);
        // This is the body size after the append, so it is one past the slide's zero-based
        // position.
        parser.slideIndex = parser.getDocument().body.size();

        parser.currentPart.setRelationships(parser.partInfo.relationshipsFor(relsFilename));

        parser.pendingFlag = false;

        parser.slideNumber++;

        // Throws NullPointerException if the layout or master for this slide cannot be found.
        SlideLayout layout = parser.contentPart.findLayout(parser.layoutTargetOf(parser.currentSlidePart));
        SlideMaster master = parser.contentPart.findMaster(layout.getLayoutFilename());

        // apply the layout formatting if the layout has a background, otherwise the master formatting.
        if (layout.getBackground() != null) {
            parser.applyLayout(layout);
        }
        else {
            parser.applyMaster(master);
        }

        // when not producing pptx, copy the pictures of the master and the layout onto the slide
        if (!(parser.process instanceof ProcessPptx)) {
            // Master pictures are added before layout pictures, which keeps that z-order. The same
            // objects are shared, not copied.
            for (XmlNodeSerializable o : master.getState().getChildren()) {
                if (o instanceof PictureShape) {
                    parser.currentPart.getState().addChild(o);
                }
            }

            for (XmlNodeSerializable o : layout.getState().getChildren()) {
                if (o instanceof PictureShape) {
                    parser.currentPart.getState().addChild(o);
                }
            }
        }

        parser.setState(PptxParser.STATE_AFTER_SLIDE);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);

        XmlElement2 nodeSlides = (XmlElement2) frag.selectSingleNode(namespaces,
                "/p:sld/p:cSld/p:spTree");

        // The shape tree is detached before the fragment is stored, so the saved content holds
        // everything except the shapes.
        nodeSlides.detach();

        parser.currentSlidePart.setContent(frag);

        // Cleared so that elements after this slide are not attributed to it.
        parser.currentSlidePart = null;
        parser.currentPart = null;
    }
}
