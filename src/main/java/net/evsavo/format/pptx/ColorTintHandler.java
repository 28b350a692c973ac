/*
 * Applies the element's val attribute as a tint to the parser's current color by replacing
 * colorProp with a copy, but only when the parent element is a color tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.format.NamespaceAttributes;

class ColorTintHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) {
        String outerElement = state.elementPath.getParent().getTag();
        if (OoxmlTags.isColorTag(outerElement)) {
            String tint = attrs.get("val");
            // A missing val or a null colorProp leaves colorProp unchanged.
            if (tint != null) {
                if (state.colorProp != null)
                    state.colorProp = state.colorProp.copyWith(null, null, ColorProperty.parseTintPercent(tint),
                            null);
            }
        }
    }
}
