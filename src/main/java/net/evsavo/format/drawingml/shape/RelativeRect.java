/*
 * Reads a rectangle whose four side offsets are stored in hundred-thousandths, turns them into
 * fractions, and scales those fractions to integer offsets within a box of given height and width.
 */
package net.evsavo.format.drawingml.shape;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;

@XmlRootElement(name = "fillToRect")
public class RelativeRect extends BaseXmlProperty {
    /**
     * Offsets default to 0, so an absent attribute reads as no offset.
     */
    @XmlAttribute(name = "l")
    private Integer leftOffset = 0;

    @XmlAttribute(name = "r")
    private Integer rightOffset = 0;

    @XmlAttribute(name = "t")
    private Integer topOffset = 0;

    @XmlAttribute(name = "b")
    private Integer bottomOffset = 0;

    public double getLeft() {
        return toPercent(leftOffset);
    }

    public double getRight() {
        return toPercent(rightOffset);
    }

    public double getTop() {
        return toPercent(topOffset);
    }

    public double getBottom() {
        return toPercent(bottomOffset);
    }

    /**
     * Example: 25000 gives 0.25; a null value gives 0.
     */
    private static double toPercent(Integer hundredThousandths) {
        if (hundredThousandths == null)
            return 0d;
        else {
            return ((double) hundredThousandths.intValue()) / 100000.0;
        }
    }

    /**
     * Height comes first; each side is its fraction times the matching dimension, rounded, e.g.
     * width 200 with left 0.25 gives left 50.
     */
    public FocusRect createFocus(int height, int width) {
        FocusRect rect = new FocusRect();
        rect.right = (int) Math.round(width * getRight());
        rect.left = (int) Math.round(width * getLeft());

        rect.top = (int) Math.round(height * getTop());
        rect.bottom = (int) Math.round(height * getBottom());

        return rect;
    }

    public static class FocusRect {
        public int left;
        public int right;
        public int top;
        public int bottom;

        public int getCenterY() {
            return top - bottom;
        }

        public int getCenterX() {
            return left - right;
        }
    }
}
