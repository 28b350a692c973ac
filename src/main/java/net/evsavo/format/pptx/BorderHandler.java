/*
 * Base for line (a:ln) handlers: children are dispatched with lnHandlers, and the end clears
 * parser.border so the next line starts without it; each subclass supplies its target border
 * through getBorder.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Handles parsing border properties (a:ln element of OpenXML).
 * <p/>
 */
abstract class BorderHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        parser.setHandlers(PptxParser.lnHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        parser.border = null;
    }

    protected abstract Border getBorder(PptxParser parser);
}
