/*
 * Moves the parser into group shape state when a grpSp element opens.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded grpSp tag.
 */
class GrpSpHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        hp.setState(PptxParser.STATE_GRP_SP);
    }
}
