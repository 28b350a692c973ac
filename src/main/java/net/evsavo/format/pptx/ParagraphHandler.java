package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugException2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Paragraph tag.
 */
class ParagraphHandler extends ElementHandler {

    /**
     * Opens a paragraph, seeds defaults from paragraph style 1, and captures its XML.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        pushElement(hp);

        // flag that we are open
        hp.currentState().para = new ElementPara();
        // The largest run size of this paragraph gives its percentage spacing.
        hp.currentState().resetMaxWidth();

        // The default style is applied to slide paragraphs and to layout or master paragraphs that
        // are not placeholders; others get no body element.
        if (isOutput(hp)) {
            // copy default values to this paragraph starting point
            ParaStyle style = hp.document.getHeader().findStyleByIndex(1);
            // Without style 1 the paragraph keeps empty properties and char defaults fall back to size
            // 20.
            if (style != null)
                hp.currentState().para.getParaProps().merge(style.getParaProps());

            // Added to output now so the runs that follow come after it.
            hp.currentState().body.add(hp.currentState().para);

            // Every paragraph starts with a default ElementChar.
            hp.currentState().startChar = new ElementChar();
            if (style != null) {
                hp.currentState().startChar.copyFrom(style.getCharProps());
            }
            else {
                // When there is no paragraph style, the font size is forced to 20, and the assert
                // stops in a debugger if the default differs.
                DebugException2.breakIf(hp.currentState().startChar.getEffectiveFontSize() != 20);
                hp.currentState().startChar.setFontSize(20);
            }
            // Run state is reset so the first run of this paragraph starts from the defaults.
            hp.currentState().charProps = null;
        }

        // an empty paragraph still has a 'p' and should be the height of a symbol but we must make sure we don't overwrite one
        // The node gets a new empty a:p before the children are read, then the a:p read so far when
        // its a:pPr ends (ParagraphPropsHandler), then at the end the popped fragment.
        hp.node = XmlElement2.createElement("a:p", "xmlns:a", ElementHandler.namespaces.get("a"));

        hp.setState(PptxParser.STATE_PARAGRAPH);
        // Runs, fields, breaks and the paragraph properties are read by their own handlers.
        hp.setHandlers(PptxParser.runHandlers);
    }

    /**
     * Closes the paragraph and ensures it has at least one run.
     */
    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
        XmlDocument frag = popFragment(hp);

        // check if any runs defined (if not, add one)
        hp.node = frag.getRoot();
        boolean output = isOutput(hp);
        // A paragraph with no run gets an empty run with empty text so it still has height.
        if (hp.node.selectSingleNode(ElementHandler.namespaces, "./a:r") == null) {
            // there is no run in this paragraph, so add one!
            XmlElement2 run = hp.node.addElement(ElementHandler.namespaces, "a:r");
            XmlElement2 a_t = run.addElement(ElementHandler.namespaces, "a:t");
            a_t.setText("");
            if (output) {
                hp.currentState().body.add(new ElementChar());
                ElementText emptyText = new ElementText("");
                hp.currentState().body.add(emptyText);
            }
        }

        if (output) {
            // The paragraph's alignment, indents and list settings come from its a:pPr and, for
            // placeholders, from the layout and master.
            hp.applyParaAlignment();
            hp.applyParaIndents();
            hp.applyListItemProps();

            // Spacing before is taken only on slide parts, looked up by the paragraph level through
            // the shape's styles.
            if (hp.currentPart instanceof SlidePart) {
                // Adjust spacing before to account for line spacing
                XmlElement2 spcBef = hp.findShapeElement("a:spcBef", (LevelShapeBase) hp.shape,
                        OoxmlTags.levelPprName(hp.node), true);
                if (spcBef != null) {
                    int spcBef_twips = OoxmlTags.getSpacingTwips(spcBef, hp.currentState().getMaxWidth());
                    hp.currentState().para.getParaProps().apply(new SpacingProperty(spcBef_twips, null, null, null));
                }
            }
            // Collapsed before the new section starts so the break does not add a visible line.
            if (hp.pendingFlag)
                hp.currentState().para.setCollapsed(true);
        }

        hp.node = null;

        // Cleared so later text is not attached to this paragraph.
        hp.currentState().para = null;
        PptxParser.ParseState context = hp.currentState();
        hp.currentState().charProps = null;
        context.startChar = null;
        // The pending section starts only after the paragraph has closed.
        if (hp.pendingFlag) {
            hp.section = new ElementSection(hp.document.getHeader());
            hp.currentState().body.add(hp.section);
            hp.pendingFlag = false;
        }

        // Only directly inside txBody does parsing return to the between-paragraphs state.
        String outerElement = hp.elementPath.getLast().getTag();
        if (outerElement.equals("p:txBody")) {
            hp.setState(PptxParser.STATE_BETWEEN_PARAGRAPHS);
        }
    }

    /**
     * Paragraphs of slides, and of layout or master shapes that are not placeholders, are output;
     * placeholder text of layouts and masters only gives defaults.
     */
    private static boolean isOutput(PptxParser hp) {
        return hp.currentPart instanceof SlidePart || (hp.currentPart instanceof SlideLayout || hp.currentPart
                instanceof SlideMaster) && hp.shape != null && !hp.shape.hasPlaceholder();
    }
}
