/*
 * Turns a DrawingML colour element into an RgbColor and applies it according to its parent. The
 * start captures the element as a fragment, with children dispatched to colorTransformHandlers.
 * The end resolves the colour from srgbClr or sysClr hex values or the scheme, records it in
 * parser.colorProp, and routes it to a duotone of a background fill style, the current table
 * style's text colour, or the pending p:bgRef.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles a color element and applies it according to the enclosing element.
 * <p/>
 */
abstract class FallbackHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        parser.setHandlers(PptxParser.colorTransformHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        final XmlDocument frag = popFragment(parser);
        XmlElement2 nd_Clr = frag.getRoot();
        // scrgbClr, hslClr, prstClr and any other name keep this default.
        RgbColor color = RgbColor.BLACK_ALT;

        switch (nd_Clr.getQualifiedName()) {
            case "a:scrgbClr":
                break;
            case "a:srgbClr":
                color = RgbColor.fromHexCode(nd_Clr.getAttributeValue("val"));
                break;
            case "a:hslClr":
                break;
            case "a:sysClr":
                color = RgbColor.fromHexCode(nd_Clr.getAttributeValue("lastClr"));
                break;
            case "a:schemeClr":
                color = parser.getSchemeColor(nd_Clr);
                break;
            case "a:prstClr":
                break;
        }
        if (parser.colorProp == null)
            parser.colorProp = new ColorProperty(color);
        else
            parser.colorProp = parser.colorProp.copyWith(new RgbProperty(color), null, null, null);

        // After popFragment the last path entry is the enclosing element, not this colour.
        String outerElement = parser.elementPath.getLast().getTag();
        // Any other parent leaves only parser.colorProp changed.
        switch (outerElement) {
            case "a:duotone":
                if (parser.elementPath.containsTag("a:bgFillStyleLst")) {
                    BgFillStyle bgFillStyle = parser.bgFillStyles.getLast();
                    // The first colour in a:duotone fills the first slot; every later one goes to
                    // the second, so a third colour replaces the second.
                    if (bgFillStyle.duotoneFill.firstNode == null) {
                        bgFillStyle.duotoneFill.firstNode = nd_Clr;
                        bgFillStyle.duotoneFill.setFirstColor(color);
                    } else {
                        bgFillStyle.duotoneFill.secondNode = nd_Clr;
                        bgFillStyle.duotoneFill.setSecondColor(color);
                    }
                }
                break;
            case "a:tcTxStyle":
                parser.tableStyle.getCharProps().setForeColor(new ColorProperty(color));
                break;
            case "p:bgRef":
                // BgRefHandler reads this colour when the reference closes and then clears
                // parser.bgRef.
                parser.bgRef.element.appendChild(nd_Clr);
                parser.bgRef.color = color;
                break;
        }
    }
}
