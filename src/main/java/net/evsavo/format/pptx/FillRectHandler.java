/*
 * Sets the stretch extent of the current picture from the fillRect attributes; with no picture
 * open the element is ignored.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.format.NamespaceAttributes;

/**
 * fillRect (stretch) tag.
 */
class FillRectHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        if (hp.pict != null)
            hp.pict.setStretch(new ElementPict.ElementStretch(PptxParser.parseDrawingExtent(hp.pict, attributes)));
    }
}
