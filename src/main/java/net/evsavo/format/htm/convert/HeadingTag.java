/*
 * Base for heading open tags: each subclass reports its level, and resetStyle applies the shared
 * heading style, which turns bold on.
 */
package net.evsavo.format.htm.convert;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ToggleProp;

abstract class HeadingTag extends AttributedTag {

    public HeadingTag(String tagName, String tagAttrs) {
        super(tagName, tagAttrs);
    }

    public static void resetStyle(ElementChar theChar) {
        theChar.setBold(ToggleProp.ON);
    }

    public abstract int getHeadingLevel();
}
