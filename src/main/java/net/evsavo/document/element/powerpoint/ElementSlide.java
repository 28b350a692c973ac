package net.evsavo.document.element.powerpoint;

import net.evsavo.document.element.ElementSection;

/**
 * Base representation of a slide within a PowerPoint document.
 */
public class ElementSlide extends ElementSection {

    public ElementSlide(ElementSection sourceSection, boolean copyHeaders) {
        super(sourceSection, copyHeaders);
        // Every slide starts with a page break, so each slide begins on its own page.
        setPageBreak(1);
    }

}
