package net.evsavo.format.drawingml.shape;

import java.awt.Dimension;
import java.awt.Point;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.document.xml.XmlValueProperty;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "manualLayout")
public class LayoutOverrides extends BaseXmlProperty {
    public enum LayoutMode {
        EDGE,
        FACTOR,
        NONE;

        /**
         * A null or empty value gives NONE. Any other text must match a constant name in any
         * letter case, or valueOf throws IllegalArgumentException.
         */
        public static LayoutMode fromValue(String value) {
            if (StringUtils.isEmpty(value))
                return NONE;
            else
                return valueOf(value.toUpperCase());
        }
    }

    @XmlElement(name = "xMode")
    private XmlValueProperty xMode = new XmlValueProperty();

    @XmlElement(name = "yMode")
    private XmlValueProperty yMode;

    @XmlElement(name = "x")
    XmlValueProperty.XmlDoubleProperty leftProp;

    @XmlElement(name = "y")
    XmlValueProperty.XmlDoubleProperty topProp;

    @XmlElement(name = "w")
    XmlValueProperty.XmlDoubleProperty widthProp;

    @XmlElement(name = "h")
    XmlValueProperty.XmlDoubleProperty heightProp;

    public LayoutMode getXMode() {
        return LayoutMode.fromValue(xMode.getValue());
    }

    /**
     * @return Get Left as a a percent.
     */
    public double getLeftPercent() {
        // This throws NullPointerException if the x element was absent, so check isSet first.
        return this.leftProp.getValue();
    }

    /**
     * @return Get Top as a a percent.
     */
    public double getTopPercent() {
        return this.topProp.getValue();
    }

    /**
     * @return Get Width as a a percent.
     */
    public double getWidthPercent() {
        return this.widthProp.getValue();
    }

    /**
     * @return Get Height as a a percent.
     */
    public double getHeightPercent() {
        return this.heightProp.getValue();
    }

    /**
     * Get the calculated X and Y position for the legend using the provided dimensions from a shape.
     *
     * @param width  width of the shape
     * @param height height of the shape
     * @return the position
     */
    public Point getPositionForShapeSize(int width, int height) {
        // The stored values are fractions of the shape size, e.g. 0.25 * 800 = 200. The int cast
        // truncates toward zero.
        double xPos = getLeftPercent() * width;
        double yPos = getTopPercent() * height;
        return new Point((int) xPos, (int) yPos);
    }

    /**
     * Get the calculated dimension for the legend using the provided width and height
     * of a shape.
     *
     * @param width  width of the shape
     * @param height height of the shape
     * @return the dimensions
     */
    public Dimension getDimensionsForShapeSize(int width, int height) {
        // Width and height also need their elements present, and isSet does not check for them.
        double legendWidth = getWidthPercent() * width;
        double legendHeight = getHeightPercent() * height;
        return new Dimension((int) legendWidth, (int) legendHeight);
    }

    @Override
    public boolean isSet() {
        // Only x and y are checked, and both must be strictly positive, so a legend placed at 0
        // counts as not set.
        return (leftProp != null) && (topProp != null) && (leftProp.getValue() > 0) && (topProp.getValue() > 0);
    }
}
