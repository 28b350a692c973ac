package net.evsavo.document.element;

/**
 * INPUT TEXT elements
 */
public interface IElementFormText extends IElementForm {

    /**
     * Type indicating a plain text input.
     */
    int TYPE_TEXT = 0;

    /**
     * Type indicating a password input.
     */
    int TYPE_PASSWORD = 1;

    /**
     * Get the value of the object.
     *
     * @return the value or null.
     */
    String getValue();

    /**
     * Set the value of the object.
     *
     * @param value the value.
     */
    void setValue(String value);

    /**
     * Get the default text.
     *
     * @return the default text.
     */
    String getDefaultValue();

    /**
     * Get the text input maximum character length.
     *
     * @return the length in characters.
     */
    int getMaxLength();

    /**
     * Get the text to display in the empty text box.
     *
     * @return the placeholder.
     */
    String getPlaceholder();

    /**
     * Whether this is a text or password element.
     * @return one of TYPE_TEXT, TYPE_PASSWORD
     */
    public int getMode();
}
