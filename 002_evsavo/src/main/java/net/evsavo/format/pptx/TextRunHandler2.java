package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Handles a text run: buffers its properties and, for slides and for non-placeholder shapes on
 * layouts or masters, makes sure a paragraph, run and placeholder link exist.
 */
class TextRunHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        // Start a new fragment for the prop settings
        pushElement(parser);

        // currentShape is dereferenced for layouts and masters, so it must be set when a run
        // starts there.
        if (parser.currentContainer instanceof SlidePart ||
                ((parser.currentContainer instanceof SlideLayout ||
                parser.currentContainer instanceof SlideMaster) && !parser.currentShape.hasPlaceholder())) {
            if (parser.currentContainer instanceof SlidePart) {
                // Only slides record the layout file as the template name.
                String layoutFilename = parser.resolveTarget(parser.layoutRelId);
                parser.docState.getTemplateName().setValue(layoutFilename);
            }
            parser.ensureParagraph();
            parser.ensureRun();
            parser.currentTextbox.getPlaceholderIdx().setValue(parser.currentShape.getIdx());
            parser.currentTextbox.getPlaceholderType().setValue(parser.currentShape.getType());
            // The new run is seeded from the previous run so its formatting carries over.
            parser.currentElement().run = new ElementChar(parser.currentElement().prev);
        }

        // currentRun is the element on top of the node stack, which is the fragment pushed above.
        parser.currentRun = parser.nodeStack.getLast().getElement();

        parser.setState(parser.STATE_AFTER_RUN_START);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        XmlDocument frag = popFragment(parser);
        // The run's properties are applied as the paragraph's end properties before finishRun.
        parser.currentElement().applyEndParaRPr(parser.parseRunProps(frag));

        parser.finishRun();

        parser.inTextRun = false;

        parser.setState(parser.STATE_TEXT_RUN);
    }
}
