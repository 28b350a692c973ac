package net.evsavo.document.element;

import java.io.IOException;

import net.evsavo.document.RectangleInt;
import net.evsavo.env.OutputLimitationException;

/**
 * Form input elements.
 */
public interface IElementForm {
    /**
     * Whether the form element is editable.
     *
     * @return true if editable.
     */
    boolean isEditable();

    /**
     * Get the name of the form element.
     *
     * @return the name value.
     */
    String getName();

    /**
     * Set the name of the element.
     *
     * @param val the name.
     */
    void setName(String val);

    /**
     * Get the area created by laying out this control.
     *
     * @param elm the line this element is laid out on.
     * @return the area of this element.
     * @throws IOException if an I/O error occurs
     * @throws OutputLimitationException if an output limit was exceeded.
     */
    RectangleInt layoutOn(ElementLine elm) throws IOException, OutputLimitationException;

    /**
     * Get the ElementChar that defines the font for this form item.
     *
     * @return the ElementChar.
     */
    ElementChar getChar();
}
