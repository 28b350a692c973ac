package net.evsavo.format.pdf;

import java.lang.reflect.Field;
import java.util.ArrayList;

import com.itextpdf.text.AccessibleElementId;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfDocument;
import com.itextpdf.text.pdf.PdfStructureElement;

/**
 * The iText document behind PdfWriterImpl and PdfAWriterImpl. It opens up what the tagging code
 * needs: the structure elements by id and the annotations of the current page.
 */
public class PdfDocumentImpl extends PdfDocument {

    /**
     * Only calls super; it adds nothing to iText's own construction.
     */
    public PdfDocumentImpl() {
        super();
    }

    /**
     * Overridden only to make it public for the tagging code; behaviour is iText's.
     */
    @Override
    public PdfStructureElement getStructElement(AccessibleElementId elementId) {
        return super.getStructElement(elementId);
    }

    /**
     * Overridden only to make it public, as getStructElement is.
     */
    @Override
    public void saveStructElement(AccessibleElementId elementId, PdfStructureElement element) {
        super.saveStructElement(elementId, element);
    }

    /**
     * @return the annotations added to the current page so far; iText keeps them in a field it does
     *         not publish, so they are read by reflection. Empty if that fails.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<PdfAnnotation> getAnnotations() {
        try {
            Field impField = PdfDocument.class.getDeclaredField("annotationsImp");
            impField.setAccessible(true);
            Object imp = impField.get(this);
            if (imp == null)
                return new ArrayList<PdfAnnotation>();
            // getDeclaredField does not search superclasses, so the field must be declared on the
            // runtime class of the object itself.
            Field listField = imp.getClass().getDeclaredField("annotations");
            listField.setAccessible(true);
            // The list itself is returned, not a copy, so changes to it reach iText's annotations.
            ArrayList<PdfAnnotation> annotations = (ArrayList<PdfAnnotation>) listField.get(imp);
            return annotations != null ? annotations : new ArrayList<PdfAnnotation>();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new ArrayList<PdfAnnotation>();
        }
    }
}
