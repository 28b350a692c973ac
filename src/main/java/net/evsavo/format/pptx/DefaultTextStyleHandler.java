package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

/**
 * Default text style of the presentation (p:defaultTextStyle). The element is kept as XML under its parent's node, and stored as the
 * presentation's default style, which gives the default font size and left margin.
 */
class DefaultTextStyleHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        // The capture starts here, so the fragment holds the whole element with all its children;
        // it is popped in endElement.
        pushElement(parser);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        // This runs before the frame is popped; the root of the returned document is the
        // p:defaultTextStyle element itself.
        parser.parts.setDefaultStyle(popFragment(parser).getRoot());
    }
}
