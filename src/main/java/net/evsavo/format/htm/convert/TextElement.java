package net.evsavo.format.htm.convert;

/**
 * An element that represents a text snippet rather
 * than a tag in an HTML document.
 */
class TextElement extends HtmlElementBase {
    
    /**
     * Constructor
     *
     * @param text  the string or piece of text that this element
     * represents.
     */
    public TextElement(String text) {
        // The text is stored exactly as given, with whitespace kept.
        this.text = text;
    }
    
    /**
     * Returns the text that the element represents.
     *
     * @return the text
     */
    public String getText() { return text; }

    /**
     * Sets the text that the element represents.
     *
     * @param text the text
     */
    public void setText(String text) { this.text = text; }

    private String text;
}
