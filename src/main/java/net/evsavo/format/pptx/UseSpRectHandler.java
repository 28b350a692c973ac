/*
 * A useSpRect element is ignored on opening; parser state is left unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * &lt;useSpRect> tag.
 */
class UseSpRectHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
    }
}
