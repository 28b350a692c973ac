/*
 * Binds a DrawingML gradFill: a list of colour stops plus either a linear angle or a path shape.
 * getStops sorts the bound list in place, so isSet and replacePlaceholderColor also reorder it.
 * Each stop is a SolidFill, so it resolves its own colour the same way any solid fill does.
 */
package net.evsavo.format.drawingml.color;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import net.evsavo.format.drawingml.color.BaseColor.SchemeColor;
import net.evsavo.format.drawingml.shape.RelativeRect;

/**
 * Represents a gradient fill element in DrawingML tree.
 */
@XmlRootElement(name = "gradFill")
public class GradientFill extends BaseFill {
    @XmlElementWrapper(name = "gsLst")
    @XmlElement(name = "gs")
    private List<GradientStop> stops;

    @XmlElement(name = "lin")
    public LinearGradient linearGradient;

    @XmlElement(name = "path")
    public PathGradient pathGradient;

    @Override
    public boolean isSet() {
        // The stops are sorted as a side effect before they are counted.
        return getStops().size() > 0;
    }

    /**
     * Gets the gradient stops, sorted by position.
     *
     * @return
     */
    public List<GradientStop> getStops() {
        // The list is sorted in place, so the order persists on the object after the first call.
        Collections.sort(stops);
        return stops;
    }

    @Override
    public void replacePlaceholderColor(SchemeColor schemeColor) {
        for (GradientStop stopOn : getStops()) {
            // Each stop receives the placeholder colour separately, and the stop keeps its own
            // transformations.
            stopOn.replacePlaceholderColor(schemeColor);
        }
    }

    public static class GradientStop extends SolidFill implements Comparable<GradientStop> {
        @XmlAttribute(name = "pos")
        private int position;

        public int getPosition(){
            // Maps position from the 0–100000 scale to 0–256 by dividing by 390.625. For example,
            // 50000 gives 128 and 100000 gives 256.
            return (int)Math.round(this.position / ((double) 100000/256));
        }

        @Override
        public int compareTo(GradientStop another) {
            // Only -1 or 1 is returned. Stops with equal rounded positions compare as 1, never 0.
            if (getPosition() < another.getPosition()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public static class LinearGradient {
        @XmlAttribute(name = "ang")
        private int angle;

        public double getAngle() {
            // The angle is stored in 60000ths of a degree. For example, 5400000 is 90 degrees,
            // which is π/2 radians.
            return Math.toRadians(angle / 60000d);
        }

        public Point2D.Double getAngleVector() {
            // Gives a unit direction vector. For example, 0 degrees yields (1, 0) and 90 degrees
            // yields roughly (0, 1).
            double x = Math.cos(getAngle());
            double y = Math.sin(getAngle());
            return new Point2D.Double(x, y);
        }
    }

    public static class PathGradient {
        @XmlAttribute(name = "path")
        private String path;

        @XmlElement(name = "fillToRect")
        public RelativeRect fillToRect;

        public PathType getPathType() {
            return PathType.fromValue(path);
        }

        @XmlType(name = "path")
        @XmlEnum
        public static enum PathType {
            SHAPE,
            CIRCLE,
            RECTANGLE;

            public String value() {
                return name();
            }

            /**
             * Matches upper-cased text against the enum names, with RECT taken as RECTANGLE; a null or unknown value throws.
             */
            public static PathType fromValue(String v) {
                String upper = v.toUpperCase();
                if ("RECT".equals(upper)) {
                    return RECTANGLE;
                }
                return valueOf(upper);
            }
        }
    }

}
