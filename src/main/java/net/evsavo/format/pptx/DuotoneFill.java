package net.evsavo.format.pptx;

import net.evsavo.document.RgbColor;
import net.evsavo.env.xml.XmlElement2;

/**
 * The two colours of a duotone fill, with the elements they were read from and the base colour
 * the fill is applied to.
 */
public class DuotoneFill {
    /**
     * The a:duotone element.
     */
    public XmlElement2 fillNode;
    /**
     * These are the elements the first and second colours were read from.
     */
    public XmlElement2 firstNode;
    public XmlElement2 secondNode;
    private RgbColor firstColor;
    private RgbColor secondColor;
    /**
     * This is the colour the two duotone colours are applied to.
     */
    private RgbColor baseColor;

    public RgbColor getFirstColor() {
        return firstColor;
    }

    public void setFirstColor(RgbColor firstColor) {
        this.firstColor = firstColor;
    }

    public RgbColor getSecondColor() {
        return secondColor;
    }

    public void setSecondColor(RgbColor secondColor) {
        this.secondColor = secondColor;
    }

    public void setBaseColor(RgbColor baseColor) {
        this.baseColor = baseColor;
    }
}
