/*
 * Subclass of PdfStructureElement with a public constructor that passes its arguments to the
 * superclass constructor; it adds no behavior.
 */
package net.evsavo.format.pdf;

import com.itextpdf.text.AccessibleElementId;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfStructureElement;


public class TaggedStructureElement extends PdfStructureElement {
    public TaggedStructureElement(PdfDictionary parent, PdfName structureType, AccessibleElementId elementId) {
        super(parent, structureType, elementId);
    }
}
