package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;

/**
 * A field whose type is not recognised. It keeps its instruction and body unchanged so they can be
 * written back.
 */
public class ElementFieldUnknown extends ElementField {
    /**
     * Create unknown field ElementField.
     *
     * @param isSimple true=holds a simple field, which MS Office handles differently.
     * @param instrText Instruction text of this field.
     * @param body Other elements between begin and end tags (if any).
     */
    public ElementFieldUnknown(boolean isSimple, String instrText, ListBody body) {
        super(isSimple, null, instrText, body);
    }

    public ElementFieldUnknown(ElementField src, int copyMode) {
        super(src, copyMode);
    }

    public ElementFieldUnknown copy(int copyProps, int copyBody) {
        AssertException._assert(copyBody == 0);     // todo: support this at some point
        return new ElementFieldUnknown(this, copyBody);
    }

    public String toString() {
        return "field-unknown{"+super.toString()+"}";
    }

    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    
    public Element duplicate(int i, int i1) {
        return copy(i, i1);
    }
}
