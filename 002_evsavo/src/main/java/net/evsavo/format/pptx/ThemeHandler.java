package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.TemplateParseException;

/**
 * Handler for slide master parts; records and applies the theme the master refers to.
 */
class ThemeHandler extends ElementHandler {

    @Override
    void startElement(PptxParser parser, String qName, BaseFormat.NamespaceAttributes attrs) throws TemplateParseException {
        super.startElement(parser, qName, attrs);
        pushElement(parser);

        String filenameOn = parser.partInfo.getFilename();
        String relsFilename = PptxParser.relsPathOf(filenameOn);

        parser.document.getHeader().getSection().getLandscape().setValue(true);

        // Despite the handler name, the part is registered as a theme.
        parser.currentPart = parser.currentTheme = parser.contentPart.addTheme();
        filenameOn = parser.partInfo.getFilename();
        filenameOn = BaseFormat.fileNameOf(filenameOn); // trim to just filename.
        parser.currentPart.setName(filenameOn);

        parser.currentPart.setRelationships(parser.partInfo.relationshipsFor(relsFilename));

        // Throws NullPointerException if the part has no theme relationship.
        String themeTarget = parser.currentPart.getRelationships().getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme").getTarget();
        String themeFileName = BaseFormat.fileNameOf(themeTarget);
        parser.currentTheme.setThemeFileName(themeFileName);

        parser.applyTheme(parser.contentPart.findPart(themeFileName));

        parser.setState(PptxParser.STATE_AFTER_THEME);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);

        parser.currentTheme.setContent(frag);
    }
}
