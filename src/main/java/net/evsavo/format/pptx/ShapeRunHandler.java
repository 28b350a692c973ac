package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Handles a text run: buffers its properties and, for slides and for non-placeholder shapes on
 * layouts or masters, makes sure a paragraph, run and placeholder link exist.
 */
class ShapeRunHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {

        // Start a new fragment for the prop settings
        pushElement(parser);

        // currentShape is dereferenced for layouts and masters, so it must be set when a run
        // starts there.
        if (parser.currentPart instanceof SlidePart ||
                ((parser.currentPart instanceof SlideLayout ||
                parser.currentPart instanceof SlideMaster) && !parser.shape.hasPlaceholder())) {
            // Only slides do this; layouts and masters leave the section name untouched.
            if (parser.currentPart instanceof SlidePart) {
                // Only slides record the layout file, as the name of the slide's section.
                String layoutFilename = parser.findLayoutFilename(parser.currentSlide);
                parser.section.getSectionName().setValue(layoutFilename);
            }
            // The placeholder index and type come from the enclosing shape, so parser.shape must
            // be set here.
            parser.textbox.getPlaceholderIdx().setValue(parser.shape.getIdx());
            parser.textbox.getPlaceholderType().setValue(parser.shape.getType());
            // The new run is seeded from the paragraph's character defaults.
            parser.currentState().charProps = new ElementChar(parser.currentState().startChar);
        }

        // runNode is the run element just started; its rPr is appended when that closes.
        parser.runNode = parser.elementPath.getLast().toXmlNode();
        // Its properties and text are read by their own handlers.
        parser.setHandlers(PptxParser.textHandlers);

        parser.setState(parser.STATE_AFTER_RUN_START);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TemplateParseException {
        XmlDocument frag = popFragment(parser);
        // runNode now points at the popped root, so finishRun works on the run's complete buffered
        // XML.
        parser.runNode = frag.getRoot();

        parser.finishRun();

        // This restores text-run state after STATE_AFTER_RUN_START was set at the run's start.
        parser.setState(parser.STATE_TEXT_RUN);
    }
}
