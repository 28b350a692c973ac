/*
 * Holds the alternative fill child elements bound from XML and reports which one applies; shape
 * properties and outlines both extend it.
 */
package net.evsavo.format.drawingml.shape;

import javax.xml.bind.annotation.XmlElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.BlipFill;
import net.evsavo.format.drawingml.color.GradientFill;
import net.evsavo.format.drawingml.color.PatternFill;
import net.evsavo.format.drawingml.color.SolidFill;

public class FillableProperty extends BaseXmlProperty {
    @XmlElement(name = "solidFill")
    private SolidFill solidFill;

    @XmlElement(name = "pattFill")
    private PatternFill patternFill;

    @XmlElement(name = "gradFill")
    private GradientFill gradiantFill;

    @XmlElement(name = "blipFill")
    private BlipFill blipFill;

    @XmlElement(name = "noFill")
    private BaseFill noFill;

    /**
     * Order decides when several are present: noFill wins and yields a fresh transparent fill,
     * then pattern, gradient and blip, with solid last; with none bound the result is null.
     */
    public BaseFill getFill() {
        if (noFill != null) {
            return BaseFill.createTransparentFill();
        } else if (patternFill != null)
            return patternFill;
        else if (gradiantFill != null)
            return gradiantFill;
        else if (blipFill != null)
            return blipFill;
        else
            return solidFill;
    }

}
