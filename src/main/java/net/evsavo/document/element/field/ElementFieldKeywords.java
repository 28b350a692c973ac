package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;

/**
 * Keywords docProperty field.
 */
public class ElementFieldKeywords extends ElementFieldText {

    /**
     * Create an ElementFieldKeywords.
     * @param isSimple  true if created from a simple field
     * @param charField ElementChar holding this field
     * @param instruction   instruction code inside the field brackets.
     */
    public ElementFieldKeywords(boolean isSimple, ElementChar charField, String instruction, ListBody body, String resultText) throws TinyException, TemplateParseException {
        super(isSimple, charField, instruction, body, resultText);
    }

    /**
     * Create an ElementFieldKeywords with the given format.
     */
    private ElementFieldKeywords(boolean isSimple, ElementChar charField, String instruction, ListBody body, String resultText, String format) {
        super(isSimple, charField, instruction, body, resultText, format);
    }

    /**
     * Copy Constructor
     * @param src ElementField to use as the base.
     */
    public ElementFieldKeywords(ElementFieldText src, int copyMode) {
        super(src, copyMode);
    }

    /**
     * Returns a copy of the object (but not a ListIterator's worth, even if this is the head element).
     * @param copyProps If true, duplicate character properties too.
     * @param copyBody  If COPYMODE_NODUP, do NOT duplicate body, if COPYMODE_DUP then duplicate body (but the elements within elements),
     *          and if COPYMODE_AUTOMATIC automatically decide (ie, duplicate for runs, etc but not headers/footers).
     *          For empty elements (line/col break) this param is meaningless.
     * @return Element which is the copy.
     */
    public ElementFieldKeywords copyField(int copyProps, int copyBody) {
        // Only copyBody 0 is accepted. Both copy() and duplicate() go through here, so neither can
        // duplicate the body.
        AssertException._assert(copyBody == 0);
        return new ElementFieldKeywords(this, copyBody);
    }

    /**
     * Returns a copy of the object.
     * @param copyProps If true, duplicate character properties too.
     * @param copyBody If COPYMODE_NODUP, do NOT duplicate body, if COPYMODE_DUP then duplicate body (but the elements
     * within elements), and if COPYMODE_AUTOMATIC automatically decide (ie, duplicate for runs, etc but not headers/footers).
     * For empty elements (line/col break) this param is meaningless.
     * @return Element which is the copy.
     */
    @Override
    public ElementFieldText copy(int copyProps, int copyBody) {
        // Returns the ElementFieldKeywords built by copyField, so a subclass copy keeps this type.
        return copyField(copyProps, copyBody);
    }

    /**
     * Returns a copy of the object (but not a ListIterator's worth, even if this is the head element).
     * We create this instead of constructor so that if subclassed this call will do the right thing.
     * Note that you can not create a sub-element, but you can create paras, etc.
     * @param copyProps If true, duplicate character properties too.
     * @param copyBody If COPYMODE_NODUP, do NOT duplicate body, if COPYMODE_DUP then duplicate body (but the elements
     * within elements), and if COPYMODE_AUTOMATIC automatically decide (ie, duplicate for runs, etc but not headers/footers).
     * For empty elements (line/col break) this param is meaningless.
     * @return Element which is the copy.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        // Same path as copy(), so every copy of this field asserts on copyBody.
        return copyField(copyProps, copyBody);
    }

}
