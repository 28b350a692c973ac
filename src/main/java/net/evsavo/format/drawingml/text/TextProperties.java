/*
 * JAXB mapping for the txPr element: a bodyPr and exactly one paragraph. Only that paragraph's
 * pPr/defRPr is exposed, as the run properties. The getter and setter read and replace that one
 * object, so callers change the text defaults by editing or swapping it.
 */
package net.evsavo.format.drawingml.text;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.format.drawingml.shape.TextRunProperties;

@XmlRootElement(name = "txPr")
public class TextProperties extends BaseXmlProperty {

    @XmlElement(name = "bodyPr")
    BodyProperties bodyProperties = new BodyProperties();
    @XmlElement(name = "p")
    RichTextBody.RichParagraph paragraph = new RichTextBody.RichParagraph();


    public TextProperties() {}

    public TextRunProperties getRunProperties() {
        return paragraph.paragraphProperties.defaultProperties;
    }

    /**
     * Replaces the reference. Later changes to the passed object show up when the element is
     * marshalled.
     */
    public void setRunProperties(TextRunProperties properties) {
        paragraph.paragraphProperties.defaultProperties = properties;
    }

    public BodyProperties getBodyProperties() {
        return bodyProperties;
    }
}
