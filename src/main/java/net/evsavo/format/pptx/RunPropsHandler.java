/*
 * Reads a run properties element. Start buffers its subtree and pushes STATE_RUN_PROPS. At the
 * end, the buffered element is appended to the current run node. When the innermost path element
 * is a:r, its bold, italic, strike and size settings also go into the current character
 * properties. An err value of 1 sets errorFlag to -1 wherever the element appears.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class RunPropsHandler extends ElementHandler {
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(state);
        state.pushState(PptxParser.STATE_RUN_PROPS);
    }

    void endElement(PptxParser state, String name) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(state);
        XmlElement2 ndRPr = frag.getRoot();

        // The element stays on the run node even when none of its settings apply below, because
        // TextRunHandler later looks up a:latin under the run node.
        state.runNode.appendChild(ndRPr);

        String outerElement = state.elementPath.getLast().getTag();
        if (outerElement.equals("a:r")) {
            if (state.currentState().charProps != null) {
                state.currentState().charProps.setRunProps(ndRPr);
            }
            // Only the value 1 turns bold or italic on; other values leave the setting as it was.
            if (state.currentState().charProps != null && ndRPr.hasAttribute("b") && ndRPr.getAttributeValue("b").equals("1"))
                state.currentState().charProps.setBold(ToggleProp.ON);
            if (state.currentState().charProps != null && ndRPr.hasAttribute("i") && ndRPr.getAttributeValue("i").equals("1"))
                state.currentState().charProps.setItalic(ToggleProp.ON);
            if (ndRPr.hasAttribute("strike")) {
                String sStrike = ndRPr.getAttributeValue("strike");
                int strike = 0;
                // Any other strike value gives 0.
                if (sStrike.equals("sngStrike"))
                    strike = 1;
                else if (sStrike.equals("dblStrike"))
                    strike = 2;
                state.currentState().charProps.setStrikeThrough(strike);
            }
            // The raw sz value goes to applyFontSize; without sz the parts' default is used, so
            // every a:r run gets a size.
            if (ndRPr.hasAttribute("sz")) {
                int sz = Integer.parseInt(ndRPr.getAttributeValue("sz"));
                state.currentState().applyFontSize(sz);
            } else {
                // Use master defaults
                int sz = state.parts.getDefaultFontSize();
                state.currentState().applyFontSize(sz);
            }
        }

        // A run flagged with err="1" puts the parser into error mode.
        String err = ndRPr.getAttributeValue("err");
        if (err != null && err.equals("1"))
            state.errorFlag = -1;
    }
}
