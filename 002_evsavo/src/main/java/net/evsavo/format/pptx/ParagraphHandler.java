package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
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
        hp.getContext().para = new ElementPara();

        // copy default values to this paragraph starting point
        ParaStyle style = hp.template.getDocument().getParaStyle(1);
        // Without style 1 the paragraph keeps empty properties and char defaults fall back to size
        // 20.
        if (style != null)
            hp.getContext().para.getParaProps().merge(style.getParaProps());

        // Added to output now so the runs that follow come after it.
        hp.getContext().output.add(hp.getContext().para);

        hp.getContext().charDefaults = new ElementChar();
        if (style != null) {
            hp.getContext().charDefaults.copyFrom(style.getCharProps());
        }
        else {
            DebugException2.breakIf(hp.getContext().charDefaults.getEffectiveFontSize() != 20);
            hp.getContext().charDefaults.setFontSize(20);
        }
        hp.getContext().initParagraph();

        // an empty paragraph still has a 'p' and should be the height of a symbol but we must make sure we don't overwrite one
        hp.paraNode = XmlElement2.createElement("a:p", "xmlns:a", ElementHandler.namespaces.get("a"));

        hp.setState(PptxParser.STATE_PARAGRAPH);
    }

    /**
     * Closes the paragraph and ensures it has at least one run.
     */
    @Override
    void endElement(PptxParser hp, String fullTag) throws TemplateParseException {
        XmlDocument frag = popFragment(hp);

        // check if any runs defined (if not, add one)
        hp.paraNode = frag.getRoot();
        // A paragraph with no run gets an empty run with empty text so it still has height.
        if (hp.paraNode.selectSingleNode(ElementHandler.namespaces, "./a:r") == null) {
            // there is no run in this paragraph, so add one!
            XmlElement2 run = hp.paraNode.addElement5(ElementHandler.namespaces, "a:r");
            XmlElement2 a_t = run.addElement5(ElementHandler.namespaces, "a:t");
            a_t.setText("");
            hp.getContext().output.add(new ElementChar());
            ElementText emptyText = new ElementText("");
            hp.getContext().output.add(emptyText);
        }

        hp.paraNode = null;
        // Collapsed before the new section starts so the break does not add a visible line.
        if (hp.sectionBreakPending)
            hp.getContext().para.setCollapsed(true);

        // Cleared so later text is not attached to this paragraph.
        hp.getContext().para = null;
        PptxParser.ParseContext context = hp.getContext();
        hp.getContext().currentChar = null;
        context.charDefaults = null;
        // The pending section starts only after the paragraph has closed.
        if (hp.sectionBreakPending) {
            hp.section = new ElementSection(hp.template.getDocument());
            hp.getContext().output.add(hp.section);
            hp.sectionBreakPending = false;
        }

        // Only directly inside txBody does parsing return to the between-paragraphs state.
        String outerElement = hp.elementStack.getOuter().getTag();
        if (outerElement.equals("a:txBody")) {
            hp.setState(PptxParser.STATE_BETWEEN_PARAGRAPHS);
        }
    }
}
