package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.NamespaceAttributes;

/**
 * Duotone info (stored for later use).
 */
class DuotoneHandler extends ElementHandler {

    /**
     * Captures the duotone subtree as a fragment; it is stored, not interpreted here. Inside a
     * background fill style list the fill is made first, so the child colors fill it in.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) throws TemplateParseException {
        pushElement(hp);
        if (hp.elementPath.containsTag("a:bgFillStyleLst"))
            hp.bgFillStyles.getLast().duotoneFill = new DuotoneFill();
    }

    @Override
    void endElement(PptxParser hp, String fullTag) throws TinyException, TemplateParseException {
        // Popping ends the capture, so this must precede any use of the fragment.
        XmlDocument frag = popFragment(hp);

        XmlElement2 ndDuotone = frag.getRoot();
        hp.setState(PptxParser.STATE_AFTER_DUOTONE);
        // Only a duotone inside a background fill style list is kept; elsewhere the fragment is
        // dropped.
        if (hp.elementPath.containsTag("a:bgFillStyleLst")) {
            // Assumes a background fill style was already added for the enclosing entry.
            BgFillStyle bgFillStyle = hp.bgFillStyles.getLast();
            bgFillStyle.duotoneFill.fillNode = ndDuotone;
        }
    }
}
