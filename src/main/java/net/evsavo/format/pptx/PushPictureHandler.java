/*
 * On element start, pushes the parser's STATE_PICTURE; this class handles nothing else.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

class PushPictureHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) {
        state.pushState(PptxParser.STATE_PICTURE);
    }
}
