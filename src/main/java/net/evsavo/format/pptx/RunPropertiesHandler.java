/*
 * Buffers a run-properties element as an XML fragment and, when it closes, appends it to the
 * current run node. Inside a:r it also stores the properties on the run's character properties and
 * sets a hyperlink when the r:id of a:hlinkClick resolves through the current part's
 * relationships. On slide parts whose shape is a LevelShapeBase, it copies bold, italic, strike
 * and the bullet font size into the model. Each start must pair with an end, which pops the
 * fragment pushed at start.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.Relationship;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

class RunPropertiesHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, NamespaceAttributes attrs) throws TemplateParseException {
        pushElement(parser);
        parser.setState(parser.STATE_RUN_PROPS);
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, TemplateParseException {
        XmlDocument frag = popFragment(parser);
        XmlElement2 ndRPr = frag.getRoot();

        // This append happens before the a:r check, so runNode receives the properties whatever
        // the parent element is.
        parser.runNode.appendChild(ndRPr);

        // Save other run props
        String outerElement = parser.elementPath.getLast().getTag();
        if(outerElement.equals("a:r")) {
            if (parser.currentState().charProps != null)
                parser.currentState().charProps.setRunProps(ndRPr);
            // a run's hyperlink (a:hlinkClick) to its relationship's target wraps the run's text
            XmlElement2 hlink = (XmlElement2) ndRPr.selectSingleNode(namespaces, "./a:hlinkClick");
            // An id that the relationships don't resolve leaves rel null, so no link is set.
            Relationship rel = hlink != null ? parser.currentPart.getRelationships().getById(hlink.getAttributeValue("r:id")) : null;
            if (rel != null && parser.currentState().charProps != null)
                parser.link = new ElementLink(rel.getTarget(), hlink.getAttributeValue("r:id"));

            // Non-slide containers keep only the raw properties; a placeholder's run sets its own, its
            // inherited defaults (applyListDefaults) fill only what it leaves unset.
            if (parser.currentPart instanceof SlidePart && (parser.shape instanceof LevelShapeBase)) {
                if (ndRPr.hasAttribute("b")) {
                    // Only "1" turns bold on; "0", "true" or any other value sets it OFF. Italic
                    // below follows the same rule.
                    parser.currentState().charProps.setBold(ndRPr.getAttributeValue("b").equals("1") ? ToggleProp.ON : ToggleProp.OFF);
                }
                if (ndRPr.hasAttribute("i")) {
                    parser.currentState().charProps.setItalic(ndRPr.getAttributeValue("i").equals("1") ? ToggleProp.ON : ToggleProp.OFF);
                }
                if (ndRPr.hasAttribute("strike")) {
                    String sStrike = ndRPr.getAttributeValue("strike");
                    // noStrike, or any value other than sngStrike and dblStrike, gives 0.
                    int strike = 0;
                    if (sStrike.equals("sngStrike"))
                        strike = 1;
                    else if (sStrike.equals("dblStrike"))
                        strike = 2;
                    parser.currentState().charProps.setStrikeThrough(strike);
                }
                if (parser.getCurrentListSubList() != null) {
                    String sBuFontSz = ndRPr.getAttributeValue("sz");
                    if(sBuFontSz != null) {
                        // sz is in hundredths of a point, the font size in half points, e.g. 1850 becomes 37.
                        int buFontSz = Integer.parseInt(sBuFontSz) / 50;
                        parser.getCurrentListSubList().getElementChar().setFontSize(buFontSz);
                    }
                }
            }
        }
        String err = ndRPr.getAttributeValue("err");
        if(err != null && err.equals("1")) {
            // This check runs after the a:r block, so err="1" sets the flag whatever the parent
            // is.
            parser.errorFlag = -1;
        }
    }
}
