package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;

/**
 * Handler that sets the parser to the start state.
 */
class StartStateHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) {
        // Resets the parser to its start state; the end tag is left to the base handler.
        parser.setState(parser.STATE_START);
    }

}
