package net.evsavo.format.htm.convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.format.TemplateParseException;

/**
* Tokenizes a stream of characters representing an HTML document into discrete text and HTML
* tag elements.
*/
class TagTokenizer {
    /**
     * The whole reader is tokenized here in the constructor, so getElements is complete as soon as
     * construction ends.
     */
    public TagTokenizer( BufferedReader reader) throws IOException {
        this.reader = reader;
        tokenize();
    }

    /**
    * Return our element list.
    *
    * @return the elements in the document.
    */
    public List<HtmlElementBase> getElements() { return elements; }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('{');
        for (int index = 0; index < elements.size(); index++) {
            HtmlElementBase elem = elements.get(index);
            String s;

            // Any element that is not a TagElement is cast to TextElement.
            if (elem instanceof TagElement)
                s = ((TagElement)elem).getTagName();
            else
                s = ((TextElement)elem).getText();

            buf.append(s);
            buf.append(", ");
        }

        buf.append('}');
        return buf.toString();
    }

    private void tokenize() throws IOException {
        int elemType = TEXT_TYPE;
        StringBuffer sb = new StringBuffer();
        // This is an int, not a char, so end of stream (-1) can be told apart from character
        // 0xFFFF.
        int code = 0;

        do {

            code = reader.read();

            // Characters still buffered at end of stream are flushed with the current type. An
            // unclosed "<tag" at end of input is therefore parsed as a tag.
            if (code == -1) {
                // finish up
                if (sb.length() > 0)
                    handleToken(sb.toString(), elemType);
            } else {

                char ch = (char)code;

                // if we see a < or a >, it's the end of the token to this
                // point. Handle it.
                if (ch == '<' || ch == '>') {

                    // If we've accumulated characters in our string buffer, handle it now.
                    if (sb.length() > 0) {
                        handleToken(sb.toString(), elemType);
                        sb = new StringBuffer();
                    }

                    // clear or set the tag indicator
                    if (ch == '<')
                        elemType = TAG_TYPE;
                    else
                        elemType = TEXT_TYPE;

                } else {
                    // append the character.  Note that whitespace is not suppressed at this point.
                    sb.append(ch);
                }
            }
        } while (code != -1);
    }

    private void handleToken(String elemText, int elemType) {
        if (elemType == TEXT_TYPE) {
            // create a text element and add it to collection
            TextElement textElem = createTextElement(elemText);
            addElement(textElem);
        } else {
            try {
                // parse the text as a tag and add to collection
                TagElement[] tagElem = TagElement.parse(elemText);

                addElement(tagElem[0]);

                if (tagElem[1] != null)
                    addElement(tagElem[1]);

            } catch (TemplateParseException ex1) {
                // tags that cannot be parsed are ignored
            }
        }
    }

    private TextElement createTextElement(String text) {
        return new TextElement(text);
    }

    private void addElement(HtmlElementBase elem) {
        // Null elements are never stored, so the list holds no nulls.
        if (elem == null)
            return;

        elements.add(elem);
    }

    /**
     * The character buffer from which we create our tokens.
     */
    private final BufferedReader reader;

    /**
     * The collection which will hold our discrete elements.
     */
    private final List<HtmlElementBase> elements = new ArrayList<>();

    /**
     * An integer representation of the state of an HTML element, whether it represents
     * a text string rather than an HTML tag.
     */
    public static final int TEXT_TYPE = 0;

    /**
     * An integer representation of the state of an HTML element, whether it represents
     * an HTML tag rather than a string of text.
     */
    public static final int TAG_TYPE = 1;
}
