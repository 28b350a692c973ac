/*
 * Reads a field element. On slides it names the section after the layout file and makes a
 * page-number field for slidenum. For output text it resets the run properties, applies the shape
 * font size and paragraph alignment, and copies the placeholder index and type to the text box.
 * Closing adds the start character and the field to the body.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Slide field tag.
 */
class FieldHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        // In layouts and masters, placeholder fields skip this block; only their XML node is kept.
        if(hp.currentPart instanceof SlidePart || (hp.currentPart instanceof SlideLayout || hp.currentPart instanceof SlideMaster) && !hp.shape.hasPlaceholder()){
            if (hp.currentPart instanceof SlidePart) {
                // field
                String filename = hp.findLayoutFilename(hp.currentSlide);
                hp.section.getSectionName().setValue(filename);

                String type = attributes.get("type");
                // Only type slidenum creates a field here.
                if ("slidenum".equals(type))
                    hp.field = new ElementFieldPage(false, "slidenum", null);
            }

            hp.currentState().charProps = new ElementChar(hp.currentState().startChar);
            int sz = hp.getShapeFontSize();
            hp.currentState().applyFontSize(sz);
            hp.applyParaAlignment();

            hp.textbox.getPlaceholderIdx().setValue(hp.shape.getIdx());
            hp.textbox.getPlaceholderType().setValue(hp.shape.getType());

            hp.currentState().charProps = new ElementChar(hp.currentState().startChar);
        }

        // The fld element becomes the run node that the following handlers work from.
        XmlElement ndFld = hp.elementPath.getLast();
        hp.runNode = ndFld.toXmlNode();

        hp.setState(PptxParser.STATE_FIELD);
        // The field's run properties, paragraph properties and text are read by their own handlers.
        hp.setHandlers(PptxParser.fieldHandlers);
    }

    @Override
    void endElement(PptxParser hp, String fullTag) {
        if (hp.field != null) {
            hp.currentState().body.add(hp.currentState().startChar);
            hp.currentState().body.add(hp.field);
        }
    }
}
