package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * A gradient stop (a:gs): its position and its colour are kept under the gradient fill.
 */
class GradientStopHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // This captures the stop, so its attributes and colour children are kept. It is matched by
        // the pop in endElement.
        pushElement(parser);
        parser.setHandlers(PptxParser.colorModHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // The pop balances the push in startElement, so any enclosing capture is popped by its own
        // handler.
        popFragment(parser);
    }
}
