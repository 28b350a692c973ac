package net.evsavo.document.element;

/**
 * A run of regular text that's all formatted the same.
 */
public class ElementText extends ElementDisplay {
    /**
     * The body of the text.
     */
    private StringBuilder text;
    /**
     * If this text is volatile.
     */
    private boolean volatileFlag;
    /**
     * A comment for this piece of text.
     */
    private String comment;
    /**
     * Twips to indent. 0 if undefined.
     */
    private int indentTwips;

    /**
     * Create a new ElementText.
     */
    public ElementText() {
        text = new StringBuilder();
        indentTwips = 0;
    }

    /**
     * Create a new ElementText.
     *
     * @param txt the text to set
     */
    public ElementText(String txt) {
        text = new StringBuilder(txt);
        indentTwips = 0;
    }

    /**
     * Create a new ElementText.
     *
     * @param buf the text to set
     */
    public ElementText(StringBuilder buf) {
        // Unlike the other constructors, this one does not set indentTwips explicitly, so it keeps
        // its default of 0.
        text = new StringBuilder(buf);
    }

    /**
     * Create a new ElementText.
     *
     * @param src original to copy.
     */
    public ElementText(ElementDisplay src) {
        super(src);
        // Copying from any display element copies only its text. The copy is never volatile and
        // has no indent.
        this.text = new StringBuilder(src.getText());
        this.volatileFlag = false;
        indentTwips = 0;
    }

    /**
     * Create a new ElementText.
     *
     * @param src original to copy.
     */
    public ElementText(ElementText src) {
        super(src);
        this.text = new StringBuilder(src.text);
        // The comment is not copied.
        this.volatileFlag = src.volatileFlag;
        indentTwips = src.indentTwips;
    }

    /**
     * Compare if another object is equal to this one.
     *
     * @param obj the object to compare with.
     * @return true if they are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementText))
            return false;
        if (!super.equals(obj))
            return false;
        if (indentTwips != ((ElementText) obj).indentTwips)
            return false;
        // Compares the text content, because StringBuilder does not override equals. volatileFlag
        // and comment do not count.
        return ((ElementText) obj).text.toString().equals(this.text.toString());
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.text.toString().hashCode() ^ indentTwips;
    }

    /**
     * Compute a duplicate of this element.
     *
     * @param copyProps how to copy the properties.
     * @param copyBody how to copy the body.
     * @return the copied element
     */
    public ElementText copy(int copyProps, int copyBody) {
        return new ElementText(this);
    }

    /**
     * Get the type of Element this is.
     *
     * @return the Element type.
     */
    @Override
    public int getType() {
        return 9;
    }

    /**
     * Append some text to this element.
     *
     * @param txt the characters to append
     */
    public void appendText(String txt) {
        text.append(txt);
    }

    /**
     * Direct access to the text buffer.
     *
     * @return the text buffer
     */
    public StringBuilder getBuffer() {
        // Returns the live buffer, so changes through it change this element and its equals and
        // hashCode.
        return text;
    }

    /**
     * Get the displayed value of the item.
     *
     * @return the item to display.
     */
    @Override
    public String getText() {
        return text.toString();
    }

    /**
     * Set this element's value.
     *
     * @param textValue the new value of this element.
     */
    public void setText(String textValue) {
        // Clears the buffer in place, so references from getBuffer stay valid. A null textValue
        // appends "null".
        if (text.length() > 0)
            text.delete(0, text.length());
        text.append(textValue);
    }

    /**
     * Twips to indent. 0 if undefined.
     *
     * @return the indent twips.
     */
    public int getIndentTwips() {
        return indentTwips;
    }

    /**
     * Set twips to indent.
     *
     * @param twips the indent twips.
     */
    public void setIndentTwips(int twips) {
        indentTwips = twips;
    }

    /**
     * If this text is volatile.
     *
     * @return true if it is.
     */
    public boolean isVolatile() {
        return volatileFlag;
    }

    /**
     * If this text is volatile.
     *
     * @param isVolatile true if it is.
     */
    public void setVolatile(boolean isVolatile) {
        volatileFlag = isVolatile;
    }

    /**
     * Return object as a descriptive <code>String</code>.
     *
     * @return the object as a <code>String</code>.
     */
    @Override
    public String toString() {
        return "text{" + super.toString() + ":" + abbreviate(text.toString()) + '}';
    }

    /**
     * Abbreviate a string of 80 or more characters as the 1st 30 chars and last 30.
     * @param txt the string to abbreviate
     * @return the abbreviated text
     */
    public static String abbreviate(String txt) {
        StringBuilder rtn = new StringBuilder();
        // Strings under 80 characters are returned whole. Example: 100 characters give the first
        // 30, " ... ", then characters 70 to 99.
        if (txt.length() < 80)
            rtn.append(txt);
        else {
            int ind = txt.length() - 30;
            rtn.append(txt.substring(0, 30)).append(" ... ").append(txt.substring(ind, ind + 30));
        }
        return rtn.toString();
    }

    /**
     * Get a comment for this piece of text.
     *
     * @return the comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Set a comment for this piece of text.
     *
     * @param comment the comment.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * If this has a comment.
     *
     * @return true if it does.
     */
    public boolean hasComment() {
        return comment != null;
    }

    /**
     * Get the name of this element for queries.
     *
     * @return "texts".
     */
    @Override
    public String queryableName() {
        return "texts";
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }

    /**
     * Return a display name for this element: the text it displays.
     */
    @Override
    public String getDisplayName() {
        return getText();
    }

    /**
     * Layout: width of the spaces at the end of the text, in twips.
     */
    private int trailingSpaceWidth;

    public int getTrailingSpaceWidth() {
        return trailingSpaceWidth;
    }

    public void setTrailingSpaceWidth(int twips) {
        trailingSpaceWidth = twips;
    }
}
