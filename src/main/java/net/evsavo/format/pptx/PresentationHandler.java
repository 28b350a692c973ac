package net.evsavo.format.pptx;

import java.util.HashMap;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseFormat;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles the element that starts the presentation document: registers the
 * presentation parts, selects the theme referenced by the relationships and
 * stores the element's subtree as the presentation document.
 *
 */
class PresentationHandler extends ElementHandler {

    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        // The element is pushed so its subtree is collected and handed to the presentation parts
        // when it ends.
        super.startElement(parser, qName, attrs);
        pushElement(parser);
        // The parts collection becomes the header's presentation before its name map is reset and
        // the theme is looked up from it.
        parser.document.getHeader().setPresentation(parser.parts);
        //we also need to reset the nametoidmap:
        parser.parts.setNameToIdMap(new HashMap<String, String>());
        // Throws NullPointerException if there is no theme relationship, because getRelationshipByType's
        // result is used without a check.
        String themeTarget = parser.openXmlPackage.getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme").getTarget();
        // Themes are looked up by file name, so the relationship target is cut down to it, e.g.
        // "theme/theme1.xml" becomes "theme1.xml".
        String themeFileName = BaseFormat.fileNameOf(themeTarget);
        // The theme must already have been registered under this file name; otherwise the parser
        // receives null.
        parser.setTheme(parser.parts.findTheme(themeFileName));
        parser.setState(PptxParser.STATE_PRESENTATION);
        // The size, default text style and slide list are read by their own handlers.
        parser.setHandlers(PptxParser.presentationHandlers);

    }

    @Override
    void endElement(PptxParser parser, String qName)
            throws TinyException, TemplateParseException {
        // The base handler runs first, then the fragment pushed in startElement is popped and
        // stored.
        super.endElement(parser, qName);
        // Saves the collected subtree as the presentation document once the element ends.
        parser.parts.setDocument(popFragment(parser));
    }
}
