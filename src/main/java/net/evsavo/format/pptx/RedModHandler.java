package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Empty; a:redMod is ignored and state is unchanged.
 */
class RedModHandler extends ElementHandler {
    /**
     * The empty override replaces the base startElement, so nothing runs.
     */
    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {

    }
}
