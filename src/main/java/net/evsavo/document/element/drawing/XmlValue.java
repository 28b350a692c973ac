package net.evsavo.document.element.drawing;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An object held as its Office Open XML (OOXML) text.
 */
public class XmlValue implements Serializable {
    /**
     * The Office Open XML (OOXML) text for this object.
     */
    private String xml;


    public XmlValue() {
    }

    XmlValue(XmlValue src) {
        xml = src.xml;
    }


    /**
     * Get the Office Open XML (OOXML) text for this object.
     *
     * @return The Office Open XML (OOXML) text for this object.
     */
    public String getXml() {
        return xml;
    }

    /**
     * Set the Office Open XML (OOXML) text for this object.
     *
     * @param xml The Office Open XML (OOXML) text for this object.
     */
    public void setXml(String xml) {
        this.xml = xml;
    }



    @Override
    public boolean equals(Object obj) {
        // Any non-XmlValue, including null, is unequal; the identity check only follows the type
        // test and does not change the result.
        if (!(obj instanceof XmlValue))
            return false;
        if (obj == this)
            return true;

        XmlValue rhs = (XmlValue) obj;
        // Equality rests on the XML text alone, so two values with null text are equal.
        return new EqualsBuilder()
            .append(xml, rhs.xml)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: it hashes only the XML text, which may be null.
        return new HashCodeBuilder(7, 11).
            append(xml).
            toHashCode();
    }

}
