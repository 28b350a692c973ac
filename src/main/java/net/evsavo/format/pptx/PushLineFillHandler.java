/*
 * Pushes STATE_LINE_FILL when the element starts; endElement is overridden with an empty body, so
 * the base end handling is replaced and the element's end does nothing here.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class PushLineFillHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        state.pushState(PptxParser.STATE_LINE_FILL);
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
    }
}
