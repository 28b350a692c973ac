/*
 * A plain-text form control that keeps its value in a text field alongside the body of elements.
 * The constructor builds the text from the body, and getValue reads the field. setValue writes the
 * field and rewrites the body so that it holds the new text in one text element. Every copy route
 * (copyForm, copy, duplicate) goes through copyPlainText, so a subclass that overrides that one
 * method controls the class of every copy.
 */
package net.evsavo.document.element.content_control;

import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.env.DebugException2;

/**
 * Content controls (entry fields) in a docx document.
 */
public class ElementContentControlPlainText extends ElementContentControlForm implements IElementFormText {

	private String text = "";

	protected boolean multiLine = false;

	/**
	 * Flattens the body into text: each ElementText adds its text, each ElementLine adds a
	 * newline, and other elements add nothing. For example, Text "a", Line, Text "b" gives "a\nb".
	 */
	public ElementContentControlPlainText(int mode, boolean multiLine, String sdtPr, String sdtEndPr, ListBody body) {
		super(mode, sdtPr, sdtEndPr, body);
		this.multiLine = multiLine;
		final Iterator it = body.iterator();
		while (it.hasNext()) {
			final Element element = (Element) it.next();
			if (element instanceof ElementText) {
				text += ((ElementText)element).getText();
			}
			else if (element instanceof ElementLine) {
				text += '\n';
			}
		}
	}

    public ElementContentControlPlainText(ElementContentControlPlainText src, int copyBody) {
        super(src, copyBody);
        text = src.text;
        multiLine = src.multiLine;
    }

    public ElementContentControlPlainText copyPlainText(int copyProps, int copyBody) {
        return new ElementContentControlPlainText(this, copyBody);
    }

	/**
	 * @return the text in the content control.
	 */
	@Override
	public String getValue() {
		return text;
	}

	/**
	 * @return true if support text on multiple lines.
	 */
	public boolean isMultiLine() {
		return multiLine;
	}

    @Override
    public void setValue(String text) {
        // The field is set before the body is touched, so getValue returns the new text even if
        // the body update below throws and the exception is swallowed.
        this.text = text;
        try {
            boolean setBody = false;
            final ListIterator it = body.listIterator();
            while (it.hasNext()) {
                final Element elemOn = (Element)it.next();
                // Non-text elements before the first ElementText are skipped and kept, and that
                // first ElementText receives the whole new text.
                if (! (elemOn instanceof ElementText))
                    continue;

                ((ElementText)elemOn).setText(text);
                // nextIndex() is already one past the current element, so removal starts there.
                // For example, with the text at 0, removal starts at position 1.
                final int index = it.nextIndex();
			    DebugException2.breakIf(body.size() > index);
                while (body.size() > index)
                    body.removeAt(index);
                setBody = true;
                break;
            }
             // With no ElementText in the body, the text is appended as a new element after
             // whatever the body already holds.
             if (!setBody) {
                 DebugException2.breakIfDebug();
                 body.append(new ElementText(text));
             }
        } catch (final Exception e) {
            DebugException2.breakIfDebug();
        }
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public int getMaxLength() {
        return 0;
    }

    @Override
    public String getPlaceholder() {
        return null;
    }

    /**
     * A constant rather than the mode passed to the constructor; the rich-text subclass returns 1.
     */
    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public ElementContentControlForm copyForm(int copySecurity, int copyBody) {
        return copyPlainText(copySecurity, copyBody);
    }

    @Override
    public ElementContentControl copy(int copySecurity, int copyBody) {
        return copyPlainText(copySecurity, copyBody);
    }

    @Override
    public Element duplicate(int copySecurity, int copyBody) {
        return copyPlainText(copySecurity, copyBody);
    }
}
