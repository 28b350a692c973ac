package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.AssertException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.BaseFormat.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class ParagraphHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);

        state.frame().para = new ElementPara();
        // The default style is applied to slide paragraphs and to layout or master paragraphs that
        // are not placeholders; others get no body element.
        if (state.currentPart instanceof SlidePart || (state.currentPart instanceof SlideLayout || state.currentPart
                instanceof SlideMaster) && !state.target.isPlaceholder()) {
            ParaStyle style = state.docState.getDocument().getParaStyle(1);
            if (style != null)
                state.frame().para.getProperties().apply(style.getParaProperties());
            state.frame().body.add(state.frame().para);

            // Every paragraph starts with a default ElementChar.
            state.frame().paraChar = new ElementChar();
            if (style != null)
                state.frame().paraChar.applyProperties(style.getCharProperties());
            else {
                // When there is no paragraph style, the font size is forced to 20, and the assert
                // stops in a debugger if the default differs.
                AssertException.breakIf(state.frame().paraChar.getFontSize() != 20);
                state.frame().paraChar.setFontSize(20);
            }
            // Run state is reset so the first run of this paragraph starts from paraChar.
            state.frame().resetRunState();
        }

        // paraNode gets a new empty a:p before the children are read, then is replaced at the end
        // by the popped fragment.
        state.paraNode = XmlElement2.createElement("a:p", "xmlns:a", namespaces.get("a"));

        state.pushState(PptxParser.STATE_PARAGRAPH);
    }

    void endElement(PptxParser state, String name) throws TemplateParseException {
        XmlDocument frag = popFragment(state);
        state.paraNode = frag.getRoot();
        // Spacing before is taken only on slide parts, looked up by the paragraph level through
        // the target's styles.
        if (state.currentPart instanceof SlidePart) {
            // Adjust spacing before to account for line spacing
            XmlElement2 spcBef = state.findChild("a:spcBef", (LevelShapeBase) state.target,
                    OoxmlTags.levelPprName(state.paraNode), true);
            if (spcBef != null) {
                int spcBef_twips = OoxmlTags.getSpacingTwips(spcBef, state.frame().getLineProperty());
                state.frame().para.getProperties().apply(new SpacingProperty(spcBef_twips, null, null, null));
            }
            if (state.newSectionPending)
                state.frame().para.setCollapsed(true);
        }

        // Paragraph fields are cleared before a pending section is added, so the new section
        // starts with no current paragraph.
        state.frame().para = null;
        state.paraNode = null;
        state.frame().paraChar = state.frame().runChar = null;

        if (state.newSectionPending) {
            state.section = new ElementSection(state.docState.getDocument());
            state.frame().body.add(state.section);
            state.newSectionPending = false;
        }

        // A paragraph directly under p:txBody goes back to the state for the next body paragraph.
        String parentElement = state.elementStack.getParent().getName();
        if (parentElement.equals("p:txBody"))
            state.pushState(PptxParser.STATE_TX_BODY_PARAS);
    }
}
