/*
 * Builds the band1Horz table style. The start replaces parser.tableStyle with a new style based on
 * "Normal", and its children are dispatched with tcStyleHandlers; a colour closing inside
 * a:tcTxStyle (FallbackHandler) sets its text colour. The end registers the style under band1Horz.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles horizontal band style properties.
 * <p/>
 */
class BandStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        parser.tableStyle = new TableStyle(parser.document, "Normal");
        parser.tableStyle.setDisplayName("band1Horz");
        parser.setHandlers(PptxParser.tcStyleHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        parser.tableStyles.add("band1Horz", parser.tableStyle);
    }
}
