package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles origin of the beginning of the shape in the p:cxnSp node, first of all.
 * <p/>
 */
class ShapeTextHandler2 extends ElementHandler{
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with originHandlers.
        parser.setHandlers(PptxParser.originHandlers);
    }
}
