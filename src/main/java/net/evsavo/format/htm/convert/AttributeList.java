package net.evsavo.format.htm.convert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.format.TemplateParseException;

/**
 * Represents the collection of attributes belonging to an HTML tag.
 */
class AttributeList implements Serializable {

    /**
     * Constructor
     *
     * @param attrs the string which represents all the attributes for
     * the tag. For the tag &lt;IMG SRC="foo" ALIGN="bar"&gt; this would
     * be the string 'SRC="foo" ALIGN="bar"'.
     * @param tag  the tag to which this attribute list belongs
     */
    public AttributeList(String attrs, TagElement tag) {
        // A null or blank string leaves attrs null and the list empty. readName and readValue are
        // never called in that case, so they never see a null attrs.
        if(attrs == null || attrs.trim().equals(""))
            this.attrs = null;
        else {
            this.attrs = attrs.trim();
            // pos is shared state. readName and readValue each advance it and leave it on the
            // first character they did not consume.
            pos = 0;
            while (pos < this.attrs.length()) {
                try {
                    String attrName = readName();
                    // Symbol replacement runs on the value only, never on the name.
                    String attrVal = net.evsavo.env.LocaleSymbols.replaceSymbols(readValue());
                    // Any TemplateParseException thrown while reading or creating this attribute
                    // drops only this attribute; the loop then resumes from wherever pos stopped.
                    HtmlAttribute newAttr = HtmlAttribute.create(attrName, attrVal, tag);
                    if (newAttr != null)
                        attributes.add(newAttr);
                }
                catch (TemplateParseException ex) {
                    // invalid attributes are skipped
                }

                // This steps over the separator after a value. For 'SRC="foo" ALIGN="bar"',
                // readValue leaves pos at 9 (the space), and this moves it to 10 ('A').
                pos++;
            }
        }
    }

     /**
     * Returns the attribute at the specified index or null if the index
     * is above the maximum range.
     *
     * @param index  the index of the attribute to retrieve
     * @return the object specifying the attribute
     */
    public HtmlAttribute getAttribute(int index) {
        // Only indexes past the end return null. A negative index reaches get() and throws
        // IndexOutOfBoundsException.
        if(index > attributes.size() -1)
            return null;
        return attributes.get(index);
    }

    /**
     * Find the attribute which has the name specified.
     *
     * @param name the name of the attribute to find
     * @return the object specifying the attribute
     */
    public HtmlAttribute findAttribute(String name) {
        for(int i=0; i<attributes.size(); i++) {
            HtmlAttribute attr = attributes.get(i);
            // This returns the first attribute with a matching name, so a later duplicate of the
            // same name is never found.
            if(attr.getName().equalsIgnoreCase(name))
                return attr;
        }

        return null;
    }

    /**
     * Add an attribute to the list.
     *
     * @param attr  the attribute to add
     */
    public void addAttribute(HtmlAttribute attr) {
        attributes.add(attr);
    }

    /**
     * Returns the total number of attributes in the attribute list.
     *
     * @return  the total number of attributes.
     */
    public int size() {
        return attributes.size();
    }

    /**
     * This reads up to the '=' and leaves pos just after it. Leading spaces between attributes are
     * kept until the trim below.
     */
    private String readName() throws TemplateParseException {

        StringBuffer attrNameBuf = new StringBuffer();

        char ch = attrs.charAt(pos);

        while (ch != '=') {
            attrNameBuf.append(ch);

            pos++;

            // A name with no '=' before the end of the string is invalid.
            if (pos >= attrs.length()) {
                throw new TemplateParseException(ERR_INVALID_ATTRIBUTE, 2 );
            }

            ch = attrs.charAt(pos);
        }

        pos++;

        // A trailing "NAME=" with nothing after the '=' is rejected here.
        if (pos >= attrs.length()) {
            throw new TemplateParseException(ERR_INVALID_ATTRIBUTE, 2 );
        }

        String attrName = attrNameBuf.toString().trim();

        if(attrName.length() == 0)
            throw new TemplateParseException(ERR_EMPTY_NAME, 2 );

        return attrName;
    }

    /**
     * On return, pos is on the terminating space for an unquoted value, on the character after the
     * closing quote for a quoted value, or at length when the value ends the string.
     */
    private String readValue() throws TemplateParseException {

        // This method reads an attribute value. It can be quoted with single (') or
        // double (") quotes or it can be left unquoted. Unquoted values are terminated
        // with a space whereas quoted values require both a beginning and ending quotation
        // mark. If we hit the end of the attribute string without seeing a termination mark
        // we have an invalid attribute.

        // read until we encounter a quote, apostrophe or nonspace, set delim
        char ch = attrs.charAt(pos);
        int numChars = attrs.length();

        // If only spaces follow the '=', the attribute is invalid.
        while (ch == SPACE) {
            pos++;

            if (pos >= numChars ) {
                throw new TemplateParseException(ERR_INVALID_ATTRIBUTE, 2 );
            }

            ch = attrs.charAt(pos);
        }

        char delim;

        if (ch == APOSTROPHE)
            delim = APOSTROPHE;
        else if (ch == QUOTE)
            delim = QUOTE;
        else
            delim = SPACE;

        if (delim == APOSTROPHE || delim == QUOTE) {
            pos++;
            if (pos >= numChars )
                throw new TemplateParseException(ERR_INVALID_ATTRIBUTE, 2 );
            ch = attrs.charAt(pos);
        }

        StringBuffer attrValBuf = new StringBuffer();

        while (ch != delim) {

            attrValBuf.append(ch);
            // An unquoted value may run to the end of the string. Its last character is kept, and
            // the loop stops without throwing.
            if (delim == ' ' && pos == numChars - 1)    // if not terminated, allow the last character
                break;

            pos++;

            // A quoted value with no closing quote reaches here and is rejected.
            if (pos >= numChars ) {
                throw new TemplateParseException(ERR_INVALID_ATTRIBUTE, 2 );
            }

            ch = attrs.charAt(pos);
        }

        // When the closing quote is the last character, pos is set to length so the caller's loop
        // ends.
        if (pos < numChars - 1) {
            if (delim == APOSTROPHE || delim == QUOTE) {
                pos++;

                if (pos >= numChars ) {
                    throw new TemplateParseException(ERR_INVALID_ATTRIBUTE, 2 );
                }

                ch = attrs.charAt(pos);
            }
        } else
            pos = numChars;

        return attrValBuf.toString().trim();
    }

    private static final char QUOTE = '"';
    private static final char APOSTROPHE = '\'';
    private static final char SPACE = ' ';
    private static final String ERR_INVALID_ATTRIBUTE = "An invalid attribute was encountered. Attributes must be " +
            "of form NAME=VALUE or NAME=\"VALUE\".";
    private static final String ERR_EMPTY_NAME = "An invalid attribute name was encountered. The name was empty.";
    private int pos;
    private final String attrs;
    private final List<HtmlAttribute> attributes = new ArrayList<>();
}
