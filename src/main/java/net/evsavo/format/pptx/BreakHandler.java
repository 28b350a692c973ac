package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.format.NamespaceAttributes;

/**
 * Embedded br tag.
 */
class BreakHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        // On slides, br becomes a line break inside the paragraph instead of a new paragraph.
        if (hp.currentPart instanceof SlidePart) {
            // we are using 'br's for paragraphs in Slides.
            if (hp.currentState().body.getLast() instanceof ElementPara)
                hp.currentState().body.add(new ElementChar(hp.currentState().startChar));

            hp.currentState().body.add(new ElementEoln(1));         // \v is allowed within a paragraph
        }

        // The state is set on every part, even where no break is output.
        hp.setState(PptxParser.STATE_BREAK);
    }
}
