/*
 * Declares one call that measures a character element in a named font family, returning int
 * values.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.OutputLimitationException;

public interface CharMeasurer {
    int[] measure(ElementChar elChar, String fontFamily) throws IOException, OutputLimitationException;
}
