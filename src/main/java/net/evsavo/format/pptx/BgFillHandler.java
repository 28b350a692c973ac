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
        // A background fill style is added when its fill starts, so the a:blip and a:duotone read
        // inside it (BlipEmbedHandler, DuotoneHandler) fill in this style, the list's last.
        if (parser.elementPath.getParent().getTag().equals("a:bgFillStyleLst"))
            parser.bgFillStyles.add(new BgFillStyle());
        parser.setHandlers(PptxParser.blipHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TemplateParseException {
        final XmlDocument frag = popFragment(parser);
        XmlElement2 ndBlipFill = frag.getRoot();
        // The parent element decides where the fill goes: the background fill style added at the
        // start for a:bgFillStyleLst, the current shape for p:spPr or p:pic. Any other parent
        // drops it.
        String outerElement = parser.elementPath.getLast().getTag();
        if (outerElement.equals("a:bgFillStyleLst")) {
            BgFillStyle bgFillStyle = parser.bgFillStyles.getLast();
            bgFillStyle.duotone = ndBlipFill;
        } else if (outerElement.equals("p:spPr")) {
            parser.shape.setBlipFill(ndBlipFill);
        }
        if (outerElement.equals("p:pic")) {
            parser.shape.setBlipFill(ndBlipFill);
        }
    }

}
