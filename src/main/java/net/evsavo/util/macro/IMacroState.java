package net.evsavo.util.macro;

import java.util.Map;

import net.evsavo.xmlreport.EvsavoEventHandler;

/**
 * MacroState implements mutable state used in the compilation of an equation, as well as immutable state
 * to control or parameterize the behavior of certain functions/expressions.
 *
 * Function classes which need these details should implement this class.
 */
public interface IMacroState {
    /**
     * Return the current event handler.
     *
     * @return The event handler.
     */
    EvsavoEventHandler getEventHandler();

    /**
     * Returns:
     *      0 if reading the default propertties.  There will be current_ cells where needed, but not report_ cells.
     *      1 if reading the main document.  There will be current_ and report_ cells where needed.
     *      2 if reading another document (header, footer, or filename settings).  There will be current_ and  report_ cells where needed.
     *      3 if reading another document (header, footer, stationary, or filename settings).  There will be current_ and doc_ cells where needed.
     *
     * @return 0, 1, 2, or 3, as shown above.
     */
    int getXmlType();

    /**
     * The "attributes" of the expression are a map of translation names to values. There are two different ways they are used:
     *
     * Translation values are used everywhere (both for the document, header, footer, stationary, and
     * filename properties). The current_image_height, etc is an image for the current object in a table,
     * current_table_height, etc is a table for the current object in the outter object (ex: util).
     *
     * Report values and doc values are used on if not the main document. The report value is how large the main document is
     * (how large the buffer is), doc value is how large the other document is.
     *
     * @return the attributes of the expression as defined above.
     */
    Map getAttributes();
}
