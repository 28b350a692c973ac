package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handles the common view properties (p:cViewPr): the view origin and scale.
 * <p/>
 */
class CommonViewPropsHandler extends ElementHandler{
    /**
     * No attribute of p:cViewPr is read; its origin and scale come from children.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Children are dispatched with originHandlers.
        parser.setHandlers(PptxParser.originHandlers);
    }
}
