/*
 * Holds the DrawingML colour transformation elements shared by every colour type. Each one binds
 * through JAXB to a property object that starts out unset. Only a subset of them is consulted by
 * isSet and copied by assign. Alpha is stored raw on the 0–100000 scale and converted to 0–255
 * only when read through getAlpha.
 */
package net.evsavo.format.drawingml.color;

import javax.xml.bind.annotation.XmlElement;

import net.evsavo.document.xml.XmlValueProperty;

/**
 * Base class for all color transformations (opacity, luminence, etc)
 */
public class ColorTransformation {
    /**
     * Each field starts as an empty property object rather than null, so isSet and assign can call
     * into it even when the element is absent from the XML.
     */
    @XmlElement(name = "lumMod")
    public XmlValueProperty lumMod = new XmlValueProperty();

    @XmlElement(name = "lumOff")
    public XmlValueProperty lumOff = new XmlValueProperty();

    @XmlElement(name = "tint")
    public XmlValueProperty tint = new XmlValueProperty();

    @XmlElement(name = "shade")
    public XmlValueProperty shade = new XmlValueProperty();

    @XmlElement(name = "comp")
    public XmlValueProperty comp = new XmlValueProperty();

    @XmlElement(name = "inv")
    public XmlValueProperty inv = new XmlValueProperty();

    @XmlElement(name = "gray")
    public XmlValueProperty gray = new XmlValueProperty();

    /**
     * Alpha is private and typed as an int property so that reads go through getAlpha, which does
     * the scale conversion.
     */
    @XmlElement(name = "alpha")
    private XmlValueProperty.XmlIntProperty alpha = new XmlValueProperty.XmlIntProperty();

    @XmlElement(name = "alphaOff")
    public XmlValueProperty alphaOff = new XmlValueProperty();

    @XmlElement(name = "alphaMod")
    public XmlValueProperty alphaMod = new XmlValueProperty();

    @XmlElement(name = "hue")
    public XmlValueProperty hue = new XmlValueProperty();

    @XmlElement(name = "hueOff")
    public XmlValueProperty hueOff = new XmlValueProperty();

    @XmlElement(name = "hueMod")
    public XmlValueProperty hueMod = new XmlValueProperty();

    @XmlElement(name = "sat")
    public XmlValueProperty sat = new XmlValueProperty();

    @XmlElement(name = "satOff")
    public XmlValueProperty satOff = new XmlValueProperty();

    @XmlElement(name = "satMod")
    public XmlValueProperty satMod = new XmlValueProperty();

    @XmlElement(name = "lum")
    public XmlValueProperty lum = new XmlValueProperty();

    @XmlElement(name = "red")
    public XmlValueProperty red = new XmlValueProperty();

    @XmlElement(name = "redOff")
    public XmlValueProperty redOff = new XmlValueProperty();

    @XmlElement(name = "redMod")
    public XmlValueProperty redMod = new XmlValueProperty();

    @XmlElement(name = "green")
    public XmlValueProperty green = new XmlValueProperty();

    @XmlElement(name = "greenOff")
    public XmlValueProperty greenOff = new XmlValueProperty();

    @XmlElement(name = "greenMod")
    public XmlValueProperty greenMod = new XmlValueProperty();

    @XmlElement(name = "blue")
    public XmlValueProperty blue = new XmlValueProperty();

    @XmlElement(name = "blueOff")
    public XmlValueProperty blueOff = new XmlValueProperty();

    @XmlElement(name = "blueMod")
    public XmlValueProperty blueMod = new XmlValueProperty();

    @XmlElement(name = "gamma")
    public XmlValueProperty gamma = new XmlValueProperty();

    @XmlElement(name = "invGamma")
    public XmlValueProperty invGamma = new XmlValueProperty();

    public boolean isSet() {
        // Only lumMod, lumOff, tint, shade, satMod and alpha count here. A colour that carries
        // only hue, gamma, lum or another field still reports false.
        return lumMod.isSet()
                || lumOff.isSet()
                || tint.isSet()
                || shade.isSet()
                || satMod.isSet()
                || alpha.isSet();
    }

    /**
     * The alpha value is expressed as as percentage ranging from 0% to 100%
     * and stored as a positive fixed-point number, where 100,000 = 100%.
     * We convert it to an integer between 0-255 so that it can be used by the Java Color constructor.
     *
     * @return the alpha value from 0 to 255.
     */
    public XmlValueProperty.XmlIntProperty getAlpha() {
        // A fresh property is returned each time. The stored raw value is never changed, and an
        // absent alpha yields an unset result.
        XmlValueProperty.XmlIntProperty retAlpha = new XmlValueProperty.XmlIntProperty();
        if (alpha.isSet()) {
            // Multiplying before dividing keeps precision under integer division. For example,
            // 50000 gives 50000 * 255 / 100000 = 127, and 100000 gives 255.
            retAlpha.setValue(alpha.getValue() * 255 / 100000);
        }
        return retAlpha;
    }

    public void setAlpha(int alpha) {
        // The value is stored as given, with no conversion, so callers pass the raw 0–100000
        // scale. BaseFill.createTransparentFill passes 0 to get full transparency.
        this.alpha.setValue(alpha);
    }

    public void assign(ColorTransformation assignFrom) {
        // Only lumMod, lumOff, tint, shade, lum, alpha and satMod are copied. Every other
        // transformation on this object keeps its current value.
        lumMod.assign(assignFrom.lumMod);
        lumOff.assign(assignFrom.lumOff);
        tint.assign(assignFrom.tint);
        shade.assign(assignFrom.shade);
        lum.assign(assignFrom.lum);
        alpha.assign(assignFrom.alpha);
        satMod.assign(assignFrom.satMod);
    }
}
