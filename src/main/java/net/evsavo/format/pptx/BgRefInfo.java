package net.evsavo.format.pptx;

import net.evsavo.document.RgbColor;
import net.evsavo.env.xml.XmlElement2;

/**
 * A p:bgRef being read: the element, its index into the theme's background fill styles and the
 * colour its colour child gives.
 */
class BgRefInfo {
    public XmlElement2 element;
    /**
     * Starts at the Java default of 0 until set.
     */
    public int index;
    /**
     * Starts null until the colour child sets it.
     */
    public RgbColor color;
}
