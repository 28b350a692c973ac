package net.evsavo.format.drawingml.shape;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.util.UnitConverter;

/**
 * Extends the Fillable Property because it can also have a fill property.
 */
@XmlRootElement(name = "ln")
public class OutlineProps extends FillableProperty {

    @XmlAttribute(name = "w")
    private int width;

    /**
     * Return the width as 1/20th of a point, or TWIPS.
     */
    public int getWidthTwips() {
        // The width attribute is in EMU and defaults to 0 when absent, which gives a width of 0
        // twips.
        return UnitConverter.emuToTwips((float) this.width);
    }
}
