/*
 * Reads the anchor attribute into the current text box's vertical alignment and puts the parser
 * into anchor state; closing the element does nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.word.VerticalAlignment;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.StringUtils;

/**
 * See if there's an anchor here and save, if it is.
 */
class AnchorHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        // An absent or empty anchor leaves the text box's earlier vertical alignment in place.
        String anchor = attributes.get("anchor");
        if (!StringUtils.isNullOrEmpty(anchor))
            hp.textbox.verticalAlign = new VerticalAlignment(VerticalAlignment.parseAnchor(anchor));

        hp.setState(PptxParser.STATE_ANCHOR);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) {
    }
}
