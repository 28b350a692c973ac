/*
 * A form content control whose copy methods all end in copyForm, which builds a new instance
 * through the copy constructor and passes on only copyBody. Subclasses override copyForm so that
 * copy and duplicate on them yield an object of their own class.
 */
package net.evsavo.document.element.content_control;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.IElementForm;

public class ElementContentControlForm extends ElementContentControl implements IElementForm {
    public ElementContentControlForm(int mode, String sdtPr, String sdtEndPr, ListBody body) {
        super(mode, sdtPr, sdtEndPr, body);
    }

    public ElementContentControlForm(ElementContentControl src, int copyBody) {
        super(src, copyBody);
    }


    public ElementContentControlForm copyForm(int copyProps, int copyBody) {
        return new ElementContentControlForm(this, copyBody);
    }

    @Override
    public ElementContentControl copy(int copySecurity, int copyBody) {
        return copyForm(copySecurity, copyBody);
    }

    @Override
    public Element duplicate(int copySecurity, int copyBody) {
        return copyForm(copySecurity, copyBody);
    }
}
