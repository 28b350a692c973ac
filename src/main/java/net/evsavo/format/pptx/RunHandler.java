/*
 * Reads a text run. Opening names a slide's section after its layout file, seeds the run
 * properties from the paragraph's start character and records the run node. Closing finishes the
 * run, applies list defaults when there is no rPr, and sets paragraph alignment and indents from
 * the a:pPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.UnitConverter;

/**
 * Run tag.
 */
class RunHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        if (hp.currentPart instanceof SlidePart) {
            String filename = hp.findLayoutFilename(hp.currentSlide);
            hp.section.getSectionName().setValue(filename);
        }

        // initialize element from default char properties
        hp.currentState().charProps = new ElementChar(hp.currentState().startChar);

        // Kept so endElement can check whether the run has an a:rPr child.
        hp.runNode = hp.elementPath.getLast().toXmlNode();

        hp.setState(PptxParser.STATE_RUN);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) {
        hp.runStarted = false;
        hp.finishRun();

        // this is somewhat hacky. If no rPr, use the one from the master or layout if not on slide
        if (hp.runNode.selectSingleNode(ElementHandler.namespaces, "./a:rPr") == null)
            hp.applyListDefaults();

        // now we look for the paragraph properties (alignment and indents)
        XmlElement2 pPr = (XmlElement2) hp.node.selectSingleNode(ElementHandler.namespaces, "./a:pPr");
        if(pPr != null){
            String align = pPr.getAttributeValue("algn");
            // Without algn the paragraph is left aligned. Only the first letter is kept, so
            // algn="ctr" gives 'c' and "just" gives 'j'.
            if (align == null)
                align = "left";
            char alignment = align.charAt(0);

            hp.currentState().para.getParaProps().setAlignment(new HorzAlignProperty(alignment));

            // marR stays null when absent, while marL falls back to the default left margin and
            // the first-line indent to zero. For example, a marL of 457200 EMU becomes 720 twips
            // at 635 EMU per twip.
            Integer marR = null;
            String marR_pPr = pPr.getAttributeValue("marR");
            if (marR_pPr != null)
                marR =UnitConverter.emuStringToTwips(marR_pPr);

            String marL_pPr = pPr.getAttributeValue("marL");
            String indent_pPr = pPr.getAttributeValue("indent");
            int marL = marL_pPr!=null? UnitConverter.emuStringToTwips(marL_pPr) : UnitConverter.emuToTwips((float) hp.parts.getDefaultMarginLeft());
            int firstIndent = indent_pPr!=null ? UnitConverter.emuStringToTwips(indent_pPr) : UnitConverter.emuToTwips(0.0F);
            hp.currentState().para.getParaProps().setIndent(new IndentProperty(marL,marR,firstIndent, null));
        }

        // Each run ends back in paragraph state, the state the paragraph handler sets when it
        // opens.
        hp.setState(PptxParser.STATE_PARAGRAPH);
    }
}
