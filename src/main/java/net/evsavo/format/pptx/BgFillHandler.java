package net.evsavo.format.pptx;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles background fill properties.
 * <p/>
 */
class BgFillHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The fill subtree is captured so endElement can store it whole.
        pushElement(parser);
        parser.setHandlers(PptxParser.blipHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TemplateParseException {
        final XmlDocument frag = popFragment(parser);
        XmlElement2 ndBlipFill = frag.getRoot();
        // The parent element decides where the fill goes: a new background fill style for
        // a:bgFillStyleLst, the current shape for p:spPr or p:pic. Any other parent drops it.
        String outerElement = parser.elementPath.getLast().getTag();
        if (outerElement.equals("a:bgFillStyleLst")) {
            BgFillStyle bgFillStyle = new BgFillStyle();
            bgFillStyle.duotone = ndBlipFill;
            parser.bgFillStyles.add(bgFillStyle);
        } else if (outerElement.equals("p:spPr")) {
            parser.shape.setBlipFill(ndBlipFill);
        }
        if (outerElement.equals("p:pic")) {
            parser.shape.setBlipFill(ndBlipFill);
        }
    }

}
