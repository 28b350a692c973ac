package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;

/**
 * TITLE field. All formatting comes from ElementFieldText.
 */
public class ElementFieldTitle extends ElementFieldText {
    /**
     * Create Title ElementFieldText.
     *
     * @param isSimple true=holds a simple field, which MS Office handles differently.
     * @param instrText Instruction text of field.
     * @param body Other elements between begin and end tags (if any).
     */
    public ElementFieldTitle (boolean isSimple, ElementChar charField, String instrText, ListBody body, String text) throws TinyException, TemplateParseException {
        super(isSimple, charField, instrText, body, text);
    }

    private ElementFieldTitle(boolean isSimple, ElementChar charField, String instrText, ListBody body, String text, String format) {
        super(isSimple, charField, instrText, body, text, format);
    }

    public ElementFieldTitle(ElementFieldText src, int copyMode) {
        super(src, copyMode);
    }

    @Override
    public ElementFieldTitle copy(int copyProps, int copyBody) {
        return new ElementFieldTitle(this, copyBody);
    }
    
    public Element duplicate(int i, int i1) {
        return copy(i, i1);
    }
}
