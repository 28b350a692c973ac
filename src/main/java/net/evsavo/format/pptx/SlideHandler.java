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
    void startElement(PptxParser parser, String qName, net.evsavo.format.NamespaceAttributes attrs) throws TemplateParseException {
        super.startElement(parser, qName, attrs);

        pushElement(parser);

        // Resets the per-slide parser state before any child elements are parsed.
        parser.pendingType = -100;
        parser.slideActive = true;
        parser.shapeDepth = 0;

        // Flag this fragment as representing the beginning of a slide.
        String filenameOn = parser.openXmlPackage.getCurrentPath();
        String relsFilename = PptxParser.relsPathOf(filenameOn);

        // A new slide part is added to the presentation's parts for this slide.
        parser.currentPart = parser.currentSlide = parser.parts.addLayout();

        String show = attrs.get("show");
        // Only an explicit "0" hides the slide.
        parser.currentSlide.setShow(!"0".equals(show));  // if no attribute, default to true

        String showMaster = attrs.get("showMasterSp");
        // The shapes flag is false only when the attribute is "0", and true when it is absent or
        // has any other value.
        parser.currentSlide.setShowMasterShapes(!"0".equals(showMaster)); // if no attribute, default to true

        filenameOn = BaseFormat.fileNameOf(filenameOn); // trim to just filename.
        parser.currentPart.setName(filenameOn);

        // this is the part that we'll be adding.
        ElementSlide newSlide = new ElementSlide(parser.document.getHeader().getSection(), false);

        // get the slide id, and use that with the rels obj to get the name. possibly null.
        String slideId = parser.parts.getNameToIdMap().get(filenameOn);
        if (slideId != null) {
            newSlide.setSectionId(parser.parts.getSlideToSectionMap().get(slideId));
        }

        newSlide.setSourceSection(parser.currentSlide);

        newSlide.getLandscape().setValue(true);

        XmlElement2 slideSize = (XmlElement2) parser.parts.document.getRoot().selectSingleNode(namespaces, "./p:sldSz");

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

        parser.section = newSlide;
        parser.section.getPaperSize().setValue(filenameOn);

        parser.getDocument().getBody().append(parser.section);
        // This is the body size after the append, so it is one past the slide's zero-based
        // position.
        parser.slideIndex = parser.getDocument().getBody().size();
        // Pictures of the slide go right after its section.
        parser.insertIndex = parser.slideIndex;

        parser.currentPart.setRelationships(parser.openXmlPackage.loadRelations(relsFilename));

        parser.pendingFlag = false;

        parser.slideNumber++;

        // Throws NullPointerException if the layout or master for this slide cannot be found.
        SlideLayout layout = parser.parts.findSlide(parser.findLayoutFilename(parser.currentSlide));
        SlideMaster master = parser.parts.findMaster(layout.getLayoutFilename());

        // apply the layout formatting if the layout has a background, otherwise the master formatting.
        if (layout.getBackground() != null) {
            parser.applySlide(layout);
        }
        else {
            parser.applySlide(master);
        }

        // when not producing pptx, copy the pictures of the master and the layout onto the slide
        if (!(parser.report instanceof ProcessPptx)) {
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
        // The common slide data and colour map override are read by their own handlers.
        parser.setHandlers(PptxParser.slideCSldHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);

        XmlElement2 nodeSlides = (XmlElement2) frag.selectSingleNode(namespaces,
                "/p:sld/p:cSld/p:spTree");

        // The shape tree is detached before the fragment is stored, so the saved content holds
        // everything except the shapes.
        nodeSlides.detach();

        parser.currentSlide.setContent(frag);

        // Cleared so that elements after this slide are not attributed to it.
        parser.currentSlide = null;
        parser.currentPart = null;
    }
}
