package net.evsavo.document.element.drawing;

import java.io.Serializable;

/**
 * The XML of a shape effect (its effect list or glow).
 */
public class EffectXml implements  Serializable {
    /**
     * The Office Open XML (OOXML) text for this object.
     */
    private String xml;


    /**
     * A new effect has no XML, so getXml returns null until setXml is called.
     */
    public EffectXml() {
    }

    /**
     * Shares the source's immutable string, so the copy is fully separate from the source.
     */
    EffectXml(EffectXml src) {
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

}
