/*
 * A rich-text variant of the plain-text control that reports mode 1 and carries an extra richText
 * string through copies. All four copy routes, including the inherited copyPlainText, are
 * overridden to call copyRichText, so copying never falls back to the plain-text class.
 */
package net.evsavo.document.element.content_control;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;

/**
 * Content controls (entry fields) in a docx document.
 */
public class ElementContentControlRichText extends ElementContentControlPlainText
{
    private String richText;

    public ElementContentControlRichText(int mode, boolean multiLine, String sdtPr, String sdtEndPr, ListBody body) {
        super(mode, multiLine, sdtPr, sdtEndPr, body);
    }

    public ElementContentControlRichText(ElementContentControlRichText src, int copyBody) {
        // The superclass copy constructor already carries text and multiLine, so only richText is
        // added here.
        super(src, copyBody);
        richText = src.richText;
    }

    /**
     * Only copyBody reaches the copy constructor.
     */
    public ElementContentControlRichText copyRichText(int copyProps, int copyBody) {
        return new ElementContentControlRichText(this, copyBody);
    }
    @Override
    public int getMode() {
        return 1;
    }

    @Override
    public ElementContentControlPlainText copyPlainText(int copySecurity, int copyBody)
    {
        return copyRichText(copySecurity, copyBody);
    }

    @Override
    public ElementContentControlForm copyForm(int copySecurity, int copyBody)
    {
        return copyRichText(copySecurity, copyBody);
    }

    @Override
    public ElementContentControl copy(int copySecurity, int copyBody) {
        return copyRichText(copySecurity, copyBody);
    }

    @Override
    public Element duplicate(int copySecurity, int copyBody) {
        return copyRichText(copySecurity, copyBody);
    }
}
