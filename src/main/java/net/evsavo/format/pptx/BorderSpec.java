/*
 * Mutable holder grouping a border's type code, XML node and color.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.RgbColor;
import net.evsavo.env.xml.XmlElement2;

public class BorderSpec {
    public int type;
    public XmlElement2 node;
    public RgbColor color;
}
