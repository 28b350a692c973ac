/*
 * Opening h6 tag, level 6; applyStyle makes a char bold, then sets both its normal and
 * complex-script font sizes to 11 converted to half points.
 */
package net.evsavo.format.htm.convert;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.htm.UnitConverter;

class Heading6Format extends HeadingTag {

    public Heading6Format(String tagAttrs) {
        super("h6", tagAttrs);
    }

    public static void applyStyle(ElementChar theChar) {
        HeadingTag.resetStyle(theChar);
        int fs = UnitConverter.toHalfPoints(11);
        theChar.setFontSize(fs);
        theChar.setFontSizeCs(fs);
    }

    @Override
    public int getHeadingLevel() {
        return 6;
    }
}
