package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.TemplateParseException;

/**
 * Collects a slide layout part together with the file name of its slide master.
 */
class SlideMasterHandler extends ElementHandler {

    @Override
    void startElement(PptxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException {
        super.startElement(parser, qName, attrs);
        pushElement(parser);

        parser.document.getHeader().getSection().getLandscape().setValue(true);

        // Despite the names, this part is registered as a master and given the layout's master
        // reference.
        parser.currentPart = parser.currentMaster = parser.contentPart.addMaster();
        String filenameOn = parser.partInfo.getFilename();
        String relsFilename = PptxParser.relsPathOf(filenameOn);
        filenameOn = BaseFormat.fileNameOf(filenameOn); // trim to just filename.
        parser.currentPart.setName(filenameOn);

        String masterFilename = parser.partInfo.getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster").getTarget();
        // Keeps only the part from "slideMaster" onward, so relative paths compare by filename. If
        // that text is absent, the target is used unchanged.
        int slideMasterIndex = masterFilename.lastIndexOf("slideMaster");
        if (slideMasterIndex != -1)
            masterFilename = masterFilename.substring(slideMasterIndex);
        parser.currentMaster.setLayoutFilename(masterFilename);

        parser.currentPart.setRelationships(parser.partInfo.relationshipsFor(relsFilename));

        parser.slideIndex = parser.getDocument().body.size();

        parser.setState(PptxParser.STATE_AFTER_MASTER);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);

        parser.currentMaster.setLayoutContent(frag);
    }
}
