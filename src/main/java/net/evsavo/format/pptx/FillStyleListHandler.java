/*
 * Handles a fill style list element. Its start enters the fill style list state, and its end looks
 * at the tag of the enclosing element to decide whether to record an entry in the parser's
 * background fill styles.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.NamespaceAttributes;
import net.evsavo.format.TemplateParseException;

class FillStyleListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser state, String name, NamespaceAttributes attrs) throws TemplateParseException {
        // Children of the list are read in the fill style list state until this element closes.
        state.pushState(PptxParser.STATE_FILL_STYLE_LIST);
    }

    @Override
    void endElement(PptxParser state, String name) throws TemplateParseException {
        // Only a:bgFillStyleLst records anything, a null entry, so background fill indexes stay
        // aligned; every other parent is ignored.
        String outerElement = state.elementPath.getParent().getTag();
        // A switch on a String uses equals, so a null parent tag would throw here.
        switch (outerElement) {
            case "a:fillStyleLst":
                break;
            case "a:bgFillStyleLst":
                state.bgFillStyles.add((BgFillStyle) null);
                break;
            case "a:lnL":
                break;
            case "a:lnR":
                break;
            case "a:lnT":
                break;
            case "a:lnB":
                break;
            case "a:lnTlToBr":
                break;
            case "a:lnBlToTr":
                break;
            case "a:ln":
                break;
            case "p:spPr":
                break;
            case "p:bgPr":
                break;
            default:
                break;
        }
    }

}
