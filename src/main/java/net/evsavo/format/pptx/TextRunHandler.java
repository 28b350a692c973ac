package net.evsavo.format.pptx;

import net.evsavo.document.FontProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.xml.XmlElement2;

class TextRunHandler extends ElementHandler {
    /**
     * The parser may deliver the text in several pieces (at entities, for example); they are
     * joined and the run is built when the element ends.
     */
    void characters(PptxParser state, String qName, String text) {
        state.currentState().text.append(text);
    }

    void endElement(PptxParser state, String qName) {
        String text = state.currentState().text.toString();
        state.currentState().text.setLength(0);
        // An a:t without text adds nothing.
        if (text.length() == 0)
            return;
        // Placeholder text of layouts and masters gets no run; it only gives defaults.
        if (state.currentState().charProps == null)
            return;
        // The latin font comes from the run's rPr, then from the defaults when the run gives none.
        XmlElement2 rPr = (XmlElement2) state.runNode.selectSingleNode(namespaces, "./a:rPr");

        XmlElement2 latin = null;
        if (rPr != null)
            latin = (XmlElement2) rPr.selectSingleNode(namespaces, "./a:latin");
        if (latin == null)
            latin = state.parts.getDefaultRegionElement("latin");
        // The same typeface is set in all four regions, and a font is created first if the run has
        // none. With no latin font in the run or the defaults, the run keeps the font it has.
        for (int region = 0; latin != null && region < 4; ++region) {
            if (state.currentState().charProps.getFont() == null)
                state.currentState().charProps.setFont(new FontProperty());
            state.currentState().charProps.setFont(state.currentState().charProps.getFont().withRegionFont(region, state.getLatinFont(latin)));
        }

        state.finishRun();
        // Text starting with a bracket inside a field clears the error flag, so this run keeps the
        // field open.
        if (text.startsWith("[") && state.inField) {
            state.errorFlag = 0;
        }
        if (!state.inField) {
            state.currentState().para.getParaProps().getRunFormats().add(state.currentState().charProps);
            state.currentState().body.add(state.currentState().charProps);
            // After the run is added, a copy takes its place, so later changes do not alter the
            // added run.
            state.currentState().charProps = new ElementChar(state.currentState().charProps);

            if (state.link != null) {
                state.currentState().body.add(state.link);
            }

            state.currentState().body.add(new ElementText(text));
        } else {
            // A positive error flag closes the field and this text is not added.
            if (state.errorFlag > 0) {
                state.inField = false;
            } else {
                // When the last body element already holds the field text, the call returns, so
                // the field text is added once and a pending link is not closed.
                if (state.currentState().body.getLast() instanceof ElementText) {
                    if (state.fieldText.equals(((ElementText) state.currentState().body.getLast()).getText()))
                        return;
                }

                state.currentState().body.add(state.currentState().charProps);
                state.currentState().charProps = new ElementChar(state.currentState().charProps);

                if (state.link !=null) {
                    state.currentState().body.add(state.link);
                }

                state.currentState().body.add(new ElementText(state.fieldText));
            }
        }

        // A link wraps only one run; it is closed after the text and cleared.
        if (state.link != null) {
            state.link = null;
            state.currentState().body.add(new ElementLinkEnd());
        }
    }
}
