package net.evsavo.format.htm.convert;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.UnitConverter;

/**
 * Start tag of an &lt;h1&gt; element.
 *
 */
class Heading1Format extends HeadingTag {
    public Heading1Format(String tagAttrs) {
        super("h1", tagAttrs);
    }

    /**
     * Sets heading element formatting state.
     * param theChar not NULL element to be formatted. */
    public static void applyStyle(ElementChar theChar) {
        // Runs before the size is set, so the size below is the last value written.
        HeadingTag.resetStyle(theChar);
        // 32 is the largest of h1 to h5; both font size setters get the same value.
        int fs = UnitConverter.toHalfPoints(32);
        theChar.setFontSize(fs);
        theChar.setFontSizeCs(fs);
    }

    /**
     * Returns the heading level of this heading tag. "h1" returns 1, "h2"
     * returns 2, etc.
     */
    @Override
    public int getHeadingLevel() {
        return 1;
    }
}
