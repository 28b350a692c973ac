package net.evsavo.format.drawingml.color;

import javax.xml.bind.annotation.XmlElement;

import net.evsavo.chart.ChartColor;
import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.format.drawingml.color.BaseColor.PresetColor;
import net.evsavo.format.drawingml.color.BaseColor.SchemeColor;
import net.evsavo.format.drawingml.color.BaseColor.SrgbColor;
import net.evsavo.format.drawingml.color.BaseColor.SystemColor;

/**
 * Represents a base fill element in DrawingML tree.  It defines a fill style used to fill the inside of shapes.
 */
public class BaseFill extends BaseXmlProperty {
    @XmlElement(name="schemeClr")
    private SchemeColor schemeClr;
    @XmlElement(name="srgbClr")
    protected SrgbColor srgbClr;
    @XmlElement(name="prstClr")
    private PresetColor prstClr;
    @XmlElement(name="sysClr")
    private SystemColor sysClr;

    public ChartColor getColor() {
        return getColorTransform().getColor();
    }

    /**
     * Precedence is schemeClr, then srgbClr, then prstClr, then sysClr; with none set a fresh
     * untransformed BaseColor is returned.
     */
    public BaseColor getColorTransform() {
        if (schemeClr != null) {
            return schemeClr;
        } else if (srgbClr != null) {
            return srgbClr;
        } else if (prstClr != null) {
            return prstClr;
        } else if (sysClr != null) {
            return sysClr;
        } else {
            return new BaseColor();
        }
    }

    public SchemeColor getSchemeColor() {
        return schemeClr;
    }

    /**
     * Sets the fill such that it will be equivalent the the {@link SchemeColor} passed in.
     *
     * @param schemeColor
     */
    public void replacePlaceholderColor(SchemeColor schemeColor) {
        if (schemeClr == null) {
            schemeClr = new SchemeColor();
        }
        schemeClr.assign(schemeColor);
    }

    /**
     * A black color with alpha 0, wrapped in a SolidFill so the caller gets a fully transparent
     * fill.
     */
    public static SolidFill createTransparentFill() {
        SrgbColor transparentColor = new SrgbColor();
        transparentColor.setSrgbValue("000000");
        transparentColor.setAlpha(0);

        SolidFill fill = new SolidFill();
        fill.srgbClr = transparentColor;
        return fill;
    }
}
