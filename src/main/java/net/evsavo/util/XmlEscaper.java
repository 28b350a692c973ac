package net.evsavo.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator<Attribute> to return the name=value pairs in a tag attributes as Objects (handling XML formatting of values
 * like unescaping spaces to a space so the value is correctly returned).
 */
public class XmlEscaper implements Iterator {
    /**
     * Name and value are trimmed here. The key substring in parseNext starts at the old position,
     * so it can carry leading whitespace.
     */
    public static class Attribute {
        private String name;
        private String value;

        public Attribute(String key, String value) {
            name = key.trim();
            this.value = value.trim();
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

    }

    private String source;

    private int position = 0;

    private Attribute current = null;

    /**
     * @param attributes the attribute text of a tag.
     */
    public XmlEscaper(String attributes) throws UnsupportedEncodingException {
        // The first pair is parsed up front so hasNext can answer exactly, before next is called.
        source = attributes.trim();
        parseNext();
    }

    /** Parse the next name=value pair into current, or set current to null when there is none left.
     * @throws UnsupportedEncodingException
     */
    private void parseNext() throws UnsupportedEncodingException {
        // Cleared first so that any throw or end of input leaves hasNext false.
        current = null;
        try {

            int ind = position;
            while (ind < source.length() && Character.isWhitespace(source.charAt(ind)))
                ind++;
            if (ind >= source.length())
                return;
            // These scans do not check the length. Running off the end is caught below and
            // reported as a malformed entity. For example, "a" alone or a="x ends here.
            while (!Character.isWhitespace(source.charAt(ind)) && source.charAt(ind) != '=')
                ind++;
            String key = source.substring(position, ind);
            while (Character.isWhitespace(source.charAt(ind)))
                ind++;
            if (source.charAt(ind) != '=')
                throw new UnsupportedEncodingException("unknown entity: " + source.substring(ind));
            ind++;
            while (Character.isWhitespace(source.charAt(ind)))
                ind++;
            char quot = source.charAt(ind);
            if (quot != '\'' && quot != '"')
                throw new UnsupportedEncodingException("unknown entity: " + source.substring(ind));
            // The value runs to the next matching quote, so the other quote kind may appear
            // inside. For example, a='say "hi"' gives say "hi".
            int end = source.indexOf(quot, ind + 1);
            if (end == -1)
                throw new UnsupportedEncodingException("unknown entity: " + source.substring(ind));

            current = new Attribute(key, unescape(source.substring(ind + 1, end)));
            position = end + 1;

        } catch (IndexOutOfBoundsException ioobe) {
            throw new UnsupportedEncodingException("unknown entity: " + source.substring(position));
        }
    }

    @Override
    public boolean hasNext() {
        return current != null;
    }

    @Override
    public Object next() throws NoSuchElementException {
        // The parse of the following pair happens inside this call. A malformed pair makes this
        // call throw, and the already-parsed current is not returned.
        if (current == null)
            throw new NoSuchElementException();
        Attribute rtn = current;
        try {
            parseNext();
        } catch (UnsupportedEncodingException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        return rtn;
    }

    @Override
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("XmlParser does not support remove");
    }

    /**
     * Take a portion of an XML string and unescape any entities or escaped characters (e.g. replace &lt; with "<") and
     * return the literal string.
     *
     * @param src portion of an escaped XML string.
     * @return source with escaped characters changed to literal characters.
     * @throws java.io.UnsupportedEncodingException
     *          If an & has no closing ;.
     */
    public static String unescape(String src) throws UnsupportedEncodingException {
        StringBuffer cnv = new StringBuffer();

        for (int ind = 0; ind < src.length(); ++ind) {
            if (src.charAt(ind) != '&')
                cnv.append(src.charAt(ind));
            else {
                // Every & must have a later ;, or the whole string is rejected.
                int end = src.indexOf(';', ind);
                if (end == -1)
                    throw new UnsupportedEncodingException("unknown &*; sequence: " + src.substring(ind));
                String code = src.substring(ind, end + 1);
                // The loop's ++ind then steps past the ;.
                ind = end;
                if (code.equals("&lt;"))
                    cnv.append('<');
                else if (code.equals("&gt;"))
                    cnv.append('>');
                else if (code.equals("&amp;"))
                    cnv.append('&');
                else if (code.equals("&apos;"))
                    cnv.append('\'');
                else if (code.equals("&quot;"))
                    cnv.append('"');
                else if (code.startsWith("&#x")) {
                    try {
                        // A code point above 0xFFFF, as escape writes one, gives its surrogate
                        // pair. For example, &#x41; gives 'A'.
                        cnv.appendCodePoint(Integer.parseInt(code.substring(3, code.length() - 1), 16));
                    } catch (IllegalArgumentException nfe) {
                        // a malformed numeric entity is dropped
                    }
                } else if (code.startsWith("&#")) {
                    try {
                        char ch = (char) Integer.parseInt(code.substring(2, code.length() - 1), 10);
                        cnv.append(ch);
                    } catch (NumberFormatException nfe) {
                        // a malformed numeric entity is dropped
                    }
                } else
                    cnv.append(code);
            }
        }
        // Leading and trailing spaces are trimmed, even ones produced from &#x20;.
        return cnv.toString().trim();
    }

    /**
     * As {@link #unescape(String)}, for callers that do not handle UnsupportedEncodingException.
     *
     * @param src portion of an escaped XML string.
     * @param returnSourceOnError true to return src as it is when an &amp; has no closing ;.
     * @return source with escaped characters changed to literal characters.
     * @throws IllegalArgumentException if an &amp; has no closing ; and returnSourceOnError is false.
     */
    public static String unescape(String src, boolean returnSourceOnError) {
        try {
            return unescape(src);
        } catch (UnsupportedEncodingException e) {
            if (returnSourceOnError)
                return src;
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Take a String and escape (put back any < as &lt;) and return the src string.
     *
     * @param src
     * @param compressWhitespace true to compress each run of whitespace characters to a single space.
     * @return XML formatted copy of src string.
     */
    public static String escape(String src, boolean compressWhitespace) {
        StringBuffer xml = new StringBuffer();

        for (int ind = 0; ind < src.length(); ++ind) {
            char ch = src.charAt(ind);
            // When compressing, tabs and line breaks never reach the switch. They become the
            // single space instead of numeric entities.
            if (compressWhitespace && Character.isWhitespace(ch)) {
                xml.append(' ');
                while (ind < src.length() && Character.isWhitespace(src.charAt(ind)))
                    ind++;
                // Backs up one so the loop's ++ind lands on the first non-whitespace character.
                ind--;
            } else
                switch (ch) {
                    case '\t':
                        xml.append("&#x09;");
                        break;
                    case '\r':
                        xml.append("&#x0D;");
                        break;
                    case '\n':
                        xml.append("&#x0A;");
                        break;
                    // order of HTML escapes by Unicode value
                    case '"':
                        xml.append("&quot;");
                        break;
                    case '&':
                        xml.append("&amp;");
                        break;
                    case '\'':
                        xml.append("&apos;");
                        break;
                    case '<':
                        xml.append("&lt;");
                        break;
                    case '>':
                        xml.append("&gt;");
                        break;
                    default:
                        // Non-ASCII characters are written as lowercase hex entities. For example,
                        // 0xE9 becomes &#xe9;.
                        if (ch > 127) {
                            int cp = src.codePointAt(ind);
                            xml.append("&#x").append(Integer.toHexString(cp)).append(";");
                            ind += Character.charCount(cp) - 1;
                        } else
                            xml.append(ch);
                }
        }
        // The trim drops a leading or trailing space left by compression, along with any unescaped
        // control characters below space at the ends.
        return xml.toString().trim();
    }
}
