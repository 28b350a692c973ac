/*
 * Fill of one sRGB color, built from a hex string or a packed int, and counted as set only when
 * getColor returns non-null.
 */
package net.evsavo.format.drawingml.color;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A solid colored fill.
 */
@XmlRootElement(name = "solidFill")
public class SolidFill extends BaseFill {
    public SolidFill() {

    }

    public SolidFill(String color) {
        srgbClr = new BaseColor.SrgbColor();
        srgbClr.srgbValColor = color;
    }

    @Override
    public boolean isSet() {
        return getColor() != null;
    }

    public static SolidFill createFromRgbInt(int rgbColor) {
        // drop out any transparency
        String hexColor = String.format("#%06X", (0xFFFFFF & rgbColor));
        return new SolidFill(hexColor);
    }
}
