package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.TemplateParseException;

/**
 * Collects a slide layout part together with the file name of its slide master.
 */
class SldLayoutHandler extends ElementHandler {

    @Override
    void startElement(PptxParser parser, String qName, net.evsavo.format.NamespaceAttributes attrs) throws TemplateParseException {
        super.startElement(parser, qName, attrs);
        pushElement(parser);

        // Every layout marks the section as landscape, whatever the slide size.
        parser.document.getHeader().getSection().getLandscape().setValue(true);

        // The part is registered as a layout and given the file name of its master.
        parser.currentPart = parser.currentLayout = parser.parts.addSlide();
        String filenameOn = parser.openXmlPackage.getCurrentPath();
        // The rels path is taken from the full path, before filenameOn is cut down to a bare file
        // name.
        String relsFilename = PptxParser.relsPathOf(filenameOn);
        filenameOn = BaseFormat.fileNameOf(filenameOn); // trim to just filename.
        parser.currentPart.setName(filenameOn);

        String masterFilename = parser.openXmlPackage.getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster").getTarget();
        // Keeps only the part from "slideMaster" onward, so relative paths compare by filename. If
        // that text is absent, the target is used unchanged.
        int slideMasterIndex = masterFilename.lastIndexOf("slideMaster");
        // For example, "../slideMasters/slideMaster1.xml" becomes "slideMaster1.xml".
        if (slideMasterIndex != -1)
            masterFilename = masterFilename.substring(slideMasterIndex);
        parser.currentLayout.setLayoutFilename(masterFilename);

        parser.currentPart.setRelationships(parser.openXmlPackage.loadRelations(relsFilename));

        // slideIndex is set to the number of body elements read so far.
        parser.slideIndex = parser.getDocument().getBody().size();

        parser.setState(PptxParser.STATE_AFTER_MASTER);
        // The common slide data and colour map override are read by their own handlers.
        parser.setHandlers(PptxParser.layoutCSldHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // Pops the fragment pushed at the start, which holds the whole layout element.
        XmlDocument frag = popFragment(parser);

        parser.currentLayout.setLayoutContent(frag);
    }
}
