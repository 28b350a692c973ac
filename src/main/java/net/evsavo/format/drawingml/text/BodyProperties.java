/*
 * JAXB mapping for the DrawingML bodyPr element, carrying only the rot attribute as a string. The
 * setter stores a value only when it parses as a Java int.
 */
package net.evsavo.format.drawingml.text;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;

@XmlRootElement(name = "bodyPr")
@XmlAccessorType(XmlAccessType.FIELD)
public class BodyProperties extends BaseXmlProperty {
    /**
     * Starts as "0", so a marshalled body always carries rot, and an unmarshalled one without the
     * attribute keeps "0".
     */
    @XmlAttribute(name = "rot")
    private String rotation = "0";


    public BodyProperties() {
    }

    public String getRotation() {
        return rotation;
    }

    public void setRotation(String rote) {
        // Parsing checks the format only. "abc", "1.5" or null throw IllegalArgumentException, and
        // the current value is left unchanged.
        try {
            Integer.parseInt(rote);
            this.rotation = rote;
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Rotation must be an integer");
        }
    }
}
