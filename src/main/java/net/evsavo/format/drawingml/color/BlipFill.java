package net.evsavo.format.drawingml.color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import net.evsavo.format.drawingml.shape.RelativeRect;

/**
 * Represents a fill defined by an image.
 */
public class BlipFill extends BaseFill {
    @XmlElement(name = "fillRect")
    private RelativeRect stretchRect;

    @XmlElement(name = "blip")
    private BlipFill.Blip blip;

    public RelativeRect getStretchRect() {
        return stretchRect;
    }

    public BlipFill.Blip getBlip() {
        return blip;
    }

    /**
     * Reference to the embedded image of the fill.
     */
    public static class Blip {
        // This value is really a relationship ID in the document.
        @XmlAttribute(name = "embed")
        private String embedId;

        public String getEmbedId() {
            return embedId;
        }
    }
}
