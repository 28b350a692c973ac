package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.TemplateParseException;

/**
 * Handler for slide master parts; records and applies the theme the master refers to.
 */
class SldMasterHandler extends ElementHandler {

    @Override
    void startElement(PptxParser parser, String qName, net.evsavo.format.NamespaceAttributes attrs) throws TemplateParseException {
        super.startElement(parser, qName, attrs);
        pushElement(parser);

        String filenameOn = parser.openXmlPackage.getCurrentPath();
        // The rels path is built from the full part path, before that path is reduced to a file
        // name.
        String relsFilename = PptxParser.relsPathOf(filenameOn);

        // Like layouts, masters set the section to landscape unconditionally.
        parser.document.getHeader().getSection().getLandscape().setValue(true);

        // The part is registered as a master; its theme is looked up below.
        parser.currentPart = parser.currentMaster = parser.parts.addMaster();
        filenameOn = parser.openXmlPackage.getCurrentPath();
        filenameOn = BaseFormat.fileNameOf(filenameOn); // trim to just filename.
        parser.currentPart.setName(filenameOn);

        // These relationships must be loaded before the theme lookup below, which reads them.
        parser.currentPart.setRelationships(parser.openXmlPackage.loadRelations(relsFilename));

        // Throws NullPointerException if the part has no theme relationship.
        String themeTarget = parser.currentPart.getRelationships().getByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme").getTarget();
        String themeFileName = BaseFormat.fileNameOf(themeTarget);
        // The master keeps only the theme's file name, e.g. "theme1.xml" from
        // "../theme/theme1.xml".
        parser.currentMaster.setThemeFileName(themeFileName);

        // If no theme was registered under that name, the parser receives null.
        parser.setTheme(parser.parts.findTheme(themeFileName));

        parser.setState(PptxParser.STATE_AFTER_THEME);
        // The common slide data, text styles and colour map are read by their own handlers.
        parser.setHandlers(PptxParser.cSldHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);

        parser.currentMaster.setContent(frag);
    }
}
