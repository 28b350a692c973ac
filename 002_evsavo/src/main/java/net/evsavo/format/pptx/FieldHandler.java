package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.format.NamespaceAttributes;
import net.evsavo.util.xml.StackedElement;

/**
 * Slide field tag.
 */
class FieldHandler extends ElementHandler {

    /**
     * Fields are built on slides, and on layouts or masters only outside placeholders.
     */
    @Override
    public void startElement(PptxParser hp, String fullTag, NamespaceAttributes attributes) {
        // Assumes a shape is open when parsing a layout or master.
        if(hp.currentPart instanceof SlidePart || (hp.currentPart instanceof SlideLayout || hp.currentPart instanceof SlideMaster) && !hp.currentShape.hasPlaceholder()){
            if (hp.currentPart instanceof SlidePart) {
                // field
                String filename = hp.getFileName(hp.partName);
                hp.section.getSectionName().setValue(filename);

                // Only slidenum becomes a page field; other types leave fieldElement unchanged.
                String type = attributes.get("type");
                if ("slidenum".equals(type))
                    hp.fieldElement = new ElementFieldPage(false, "slidenum", null);
            }

            // The run must be prepared and font size set before styles are applied.
            hp.prepareRun();
            int sz = hp.getFontSize();
            hp.getContext().setFontSize(sz);
            hp.applyParaStyle();
            hp.applyCharStyle();

            hp.textFrame.getPlaceholderIdx().setValue(hp.currentShape.getPlaceholderIdx());
            hp.textFrame.getPlaceholderType().setValue(hp.currentShape.getType());

            // A fresh char element based on the paragraph defaults, as for a run.
            hp.getContext().currentChar = new ElementChar(hp.getContext().charDefaults);
        }

        // The raw fld node is kept for later property lookup.
        StackedElement ndFld = hp.elementStack.getLast();
        hp.runNode = ndFld.toXmlNode();

        hp.setState(PptxParser.STATE_FIELD);
    }

    /**
     * Adds the defaults, then the field, so the field takes those char properties.
     */
    @Override
    void endElement(PptxParser hp, String fullTag) {
        if (hp.fieldElement != null) {
            hp.getContext().para.getChildren().add(hp.getContext().charDefaults);
            hp.getContext().para.getChildren().add(hp.fieldElement);
        }
    }
}
