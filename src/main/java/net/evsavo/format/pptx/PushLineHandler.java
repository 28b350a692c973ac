/*
 * Pushes STATE_LINE when the element starts; endElement is overridden with an empty body, so the
 * base end handling is replaced by nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class PushLineHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        state.pushState(PptxParser.STATE_LINE);
    }

    void endElement(PptxParser state, String name) throws TemplateParseException {
    }
}
