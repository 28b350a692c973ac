package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Empty; the round line join (a:round) is ignored and state is unchanged.
 */
class RoundHandler extends ElementHandler {
    /**
     * The empty override keeps the base startElement from running here.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }
}
