/*
 * Sets the parser's group-shape start state when the element opens; its attributes are not read.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Begin embedded grpSp tag.
 */
class GrpSpStartHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_GRP_SP_START);
    }
}
