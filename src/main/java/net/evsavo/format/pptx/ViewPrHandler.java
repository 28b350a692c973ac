/*
 * Captures the presentation view properties as an XML fragment: the start runs the base handling,
 * begins capturing and routes children to viewPrHandlers; the end hands the captured root to
 * parser.parts as the view properties.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Handles presentation view properties.
 * <p/>
 */
class ViewPrHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        super.startElement(parser, qName, attrs);
        pushElement(parser);
        parser.setHandlers(PptxParser.viewPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        final XmlDocument frag = popFragment(parser);
        XmlElement2 ndViewPr = frag.getRoot();
        parser.parts.setViewProps(ndViewPr);
    }
}
