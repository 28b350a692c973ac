/*
 * Represents a DrawingML effect as a fill subtype, so an effect inherits the colour child elements
 * and precedence of BaseFill. Its outer shadow variant adds the shadow attributes, which the
 * getters expose unchanged.
 */
package net.evsavo.format.drawingml.color;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents an effect.
 */
public class Effect extends BaseFill {

    /**
     * Attributes absent from the XML leave the Java defaults, 0 or false. Every getter returns the
     * raw attribute value with no unit conversion.
     */
    @XmlRootElement(name = "outerShdw")
    public static class OuterShadow extends Effect {

        @XmlAttribute
        private int blurRad;

        @XmlAttribute
        private boolean rotWithShape;

        @XmlAttribute(name = "sx")
        private int horizontalScalingFactor;

        @XmlAttribute(name = "sy")
        private int verticalScalingFactor;

        @XmlAttribute(name = "kx")
        private int horizontalSkew;

        @XmlAttribute(name = "ky")
        private int verticalSkew;

        public int getBlurRadius() {
            return blurRad;
        }

        public boolean isRotateWithShape() {
            return rotWithShape;
        }

        public int getHorizontalScalingFactor() {
            return horizontalScalingFactor;
        }

        public int getVerticalScalingFactor() {
            return verticalScalingFactor;
        }

        public int getHorizontalSkew() {
            return horizontalSkew;
        }

        public int getVerticalSkew() {
            return verticalSkew;
        }
    }

}
