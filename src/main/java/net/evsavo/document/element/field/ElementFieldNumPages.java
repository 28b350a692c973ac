package net.evsavo.document.element.field;

import net.evsavo.document.Document;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;

/**
 * Number of pages field
 */
public class ElementFieldNumPages extends ElementFieldNumber {
    /**
     * Create an ElementFieldNumPages.
     *  @param isSimple  true if created from a simple field
     * @param instruction   instruction code inside the field brackets.
     */
    public ElementFieldNumPages(boolean isSimple, String instruction, ListBody body) {
        super(isSimple, instruction, body);
    }

    /**
     * Copy Constructor
     * @param src ElementField to use as the base.
     */
    public ElementFieldNumPages(ElementFieldNumber src, int copyMode) {
        super(src, copyMode);
    }

    /**
     * Returns a copy of the object.
     * @param copyProps If true, duplicate character properties too.
     * @param copyBody If COPYMODE_NODUP, do NOT duplicate body, if COPYMODE_DUP then duplicate body (but the elements
     * within elements), and if COPYMODE_AUTOMATIC automatically decide (ie, duplicate for runs, etc but not headers/footers).
     * For empty elements (line/col break) this param is meaningless.
     * @return Element which is the copy.
     */
    public ElementFieldNumPages copy(int copyProps, int copyBody) {
        return new ElementFieldNumPages(this, copyBody);
    }

    /**
     * Updates the (inside end field) result cache in the instruction. This is utilized in loading and for DOCPROPERTY fields (actually
     * any field which needs to be updated) which can have their caches updated (from user responses).
     * @param fd  FieldData. used to get the number of pages.
     * @param elem char element holding the field.
     */
    @Override
    public void updateField(FieldData fd, ElementChar elem, Document doc) {
        // Formats the page count of the doc header with this field's number format.
        // The FieldData page number is not used here.
        setResultText(formatNumber(fd.getDocHeader().getPageCount()));
    }

    /**
     * Returns a brief, human-friendly string describing the this object.
     *
     * Subclasses override this as needed.
     * @return a brief, human-friendly string describing the this object.
     */
    @Override
    public String toString() {
        return "field-numpages{" + super.toString() + "}";
    }

    /**
     * Returns a copy of the object (but not a ListIterator's worth, even if this is the head element).
     * We create this instead of constructor so that if subclassed this call will do the right thing.
     * Note that you can not create a sub-element, but you can create paras, etc.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        // Sends duplicate() through copy(), so a subclass that overrides copy() also changes
        // duplicate().
        return copy(copyProps, copyBody);
    }
}
