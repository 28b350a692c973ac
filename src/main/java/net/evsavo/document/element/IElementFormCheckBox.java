package net.evsavo.document.element;

/**
 * CHECKBOX elements
 */
public interface IElementFormCheckBox extends IElementForm {

    /**
     * Get whether it is checked or not.
     *
     * @return true if it is checked.
     */
    boolean isChecked();

    /**
     * Set whether it is checked or not.
     * @param checked true if it is checked.
     */
    void setChecked(boolean checked);

    /**
     * Get the size.
     *
     * @return the size.
     */
    int getSize();

    /**
     * Get whether it is enabled.
     *
     * @return true if enabled.
     */
    boolean isEnabled();
}
