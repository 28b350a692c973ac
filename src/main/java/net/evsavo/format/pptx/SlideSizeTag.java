package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementSection;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.UnitConverter;

/**
 * The slide size (p:sldSz), cx and cy in EMU, becomes the page size of the section.
 */
class SlideSizeTag extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        ElementSection sect = parser.document.getHeader().getSection();
        // A missing cx or cy leaves that dimension as it was. 635 EMU make one twip, so
        // cx="9144000" gives 14400.
        if (attrs.get("cx") != null)
            sect.getPaperWidth().setValue(UnitConverter.emuStringToTwips(attrs.get("cx")));
        if (attrs.get("cy") != null)
            sect.getPaperHeight().setValue(UnitConverter.emuStringToTwips(attrs.get("cy")));
    }
}
