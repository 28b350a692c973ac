/*
 * Represents a field whose result is text. The parsing constructor takes the first switch argument
 * other than \* and MERGEFORMAT as the format. That format re-cases the supplied text, and the
 * result is written into the first text element of the body. The other constructors store text and
 * format as given, without parsing.
 */
package net.evsavo.document.element.field;

import java.util.Iterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;

public class ElementFieldText extends ElementField {
    protected String text;

    protected String format;

    protected ElementFieldText(boolean isSimple, ElementChar charField, String instrText, ListBody body, String text) throws TinyException, TemplateParseException {
        super(isSimple, charField, instrText, body);
        this.format = "";

        String[] items = splitCommand(instrText);
        // Matching is case-sensitive; for items {"TITLE","\*","Upper"} the format becomes "Upper",
        // and any items after the first qualifying one are ignored.
        for( int ind=1; ind<items.length; ind++ ) {
            if( items[ind].equals("\\*") || items[ind].equals("MERGEFORMAT") )  // skip the \* switch and MERGEFORMAT
                continue;
            format = items[ind];
            break;
        }

        // A null text becomes empty, so the later formatting and the body update never see null.
        if( text == null )
            text = "";
        if( format.equals("Upper") )
            this.text = text.toUpperCase();
        else if( format.equals("Lower") )
            this.text = text.toLowerCase();
        else if( format.equals("FirstCap") ) {
            this.text = text.toLowerCase();
            if( this.text.length() > 0 )
                this.text = Character.toUpperCase(this.text.charAt(0)) + this.text.substring(1);
        } else if( format.equals("Caps") ) {
            StringBuffer buf = new StringBuffer(text.toLowerCase());
            for( int ind=0; ind<buf.length(); ind++ )
                if( ind == 0 || buf.charAt(ind-1) == ' ' )
                    buf.setCharAt(ind, Character.toUpperCase(buf.charAt(ind)));
            this.text = buf.toString();
        } else
            this.text = text;

        // find text element and set it
        for( Iterator it = body.iterator(); it.hasNext(); ) {
            Element element = (Element) it.next();
            if( element instanceof ElementText ) {
                ((ElementText)element).setText(this.text);
                break;
            }
        }
    }

    protected ElementFieldText(boolean isSimple, ElementChar charField, String instrText, ListBody body, String text, String format) {
        super(isSimple, charField, instrText, body);
        this.text = text;
        this.format = format;
    }

    public ElementFieldText(ElementFieldText src, int copyMode) {
        super(src, copyMode);
        this.text = src.text;
        this.format = src.format;
    }

    /**
     * copyProps is ignored and the assertion only admits copyBody 0.
     */
    public ElementFieldText copy(int copyProps, int copyBody) {
        AssertException._assert(copyBody == 0);     // todo: support this at some point
        return new ElementFieldText(this, copyBody);
    }


    public String getText() {
        return text;
    }

    public String getFormat() {
        return format;
    }
    
    public Element duplicate(int i, int i1) {
        return copy(i, i1);
    }
}
