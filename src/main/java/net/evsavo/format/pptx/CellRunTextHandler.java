package net.evsavo.format.pptx;

import net.evsavo.document.FontProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * The text (a:t) of a run in a table cell. The run's character properties go before its first
 * piece of text.
 */
class CellRunTextHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The run read so far holds its a:rPr, whose colours and latin font apply as in a text box.
        parser.runNode = parser.elementPath.getParent().toXmlNode();
        parser.applyRunColors();
        XmlElement2 latin = (XmlElement2) parser.runNode.selectSingleNode(namespaces, "./a:rPr/a:latin");
        // Without a:latin, the font carried over from the paragraph start stays.
        if (latin != null)
            parser.currentState().charProps.setFont(new FontProperty(parser.getLatinFont(latin)));
        // This must come before the text, so that the properties apply to it.
        parser.currentState().body.add(new ElementChar(parser.currentState().charProps));
    }

    /**
     * The text may arrive in several pieces; they are joined and added when the element ends.
     */
    @Override
    void characters(PptxParser parser, String qName, String text) throws TemplateParseException {
        parser.currentState().text.append(text);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        // The shared buffer is emptied so that the next a:t starts from nothing.
        parser.currentState().body.add(new ElementText(parser.currentState().text.toString()));
        parser.currentState().text.setLength(0);
    }
}
