package net.evsavo.document;

import java.io.Serializable;

/**
 * The direction text flows in a cell or section: horizontal, rotated by an angle, or stacked
 * (one character below the other, upright).
 */
public final class TextDirection implements Serializable {

    /** Mode: horizontal, left to right and top to bottom. */
    public static final int MODE_HORIZONTAL = 0;
    /** Mode: top to bottom, the text turned 90 degrees clockwise. */
    public static final int MODE_TOP_TO_BOTTOM = 1;
    /** Mode: bottom to top, the text turned 90 degrees counter-clockwise. */
    public static final int MODE_BOTTOM_TO_TOP = 2;
    /** Mode: any other angle. */
    public static final int MODE_ANGLE = 3;

    /** Horizontal text. */
    public static final TextDirection DEFAULT = new TextDirection();

    /** The clockwise rotation of the text, in degrees 0 to 359. */
    private final int angle;
    /** True if the characters are stacked one below the other. */
    private final boolean stacked;
    /** True if east asian characters stay upright when the text is rotated. */
    private final boolean uprightEastAsian;

    /**
     * Horizontal text.
     */
    public TextDirection() {
        // Same values as the three-argument constructor given rotation 0 and both flags false.
        this.angle = 0;
        this.stacked = false;
        this.uprightEastAsian = false;
    }

    /**
     * Creates a text direction from a spreadsheet text rotation.
     *
     * @param rotation         the spreadsheet rotation: 0 to 90 degrees counter-clockwise, 91 to 180
     *                         for 1 to 90 degrees clockwise, 255 for stacked text.
     * @param stacked          true if the characters are stacked.
     * @param uprightEastAsian true if east asian characters stay upright.
     */
    public TextDirection(int rotation, boolean stacked, boolean uprightEastAsian) {
        // 255 marks stacked text. The angle is forced to 0 and stacked is set whatever the
        // argument says.
        if (rotation == 255) {
            this.angle = 0;
            this.stacked = true;
        } else {
            // Values 91 to 180 are already clockwise after taking off 90, so 135 gives 45. Other
            // values count counter-clockwise and are turned into clockwise: 45 gives 315. The
            // outer % 360 makes 0 give 0 rather than 360.
            if (rotation > 90 && rotation <= 180)
                this.angle = rotation - 90;
            else
                this.angle = (360 - rotation % 360) % 360;
            this.stacked = stacked;
        }
        this.uprightEastAsian = uprightEastAsian;
    }

    /**
     * Gets the clockwise rotation of the text in degrees (0 to 359).
     */
    public int getAngle() {
        return angle;
    }

    /**
     * Gets the mode (MODE_*).
     */
    public int getMode() {
        // Stacked text always has angle 0 and so reports MODE_HORIZONTAL here. Use isStacked or
        // isVertical to catch it.
        switch (angle) {
            case 0:
                return MODE_HORIZONTAL;
            case 90:
                return MODE_TOP_TO_BOTTOM;
            case 270:
                return MODE_BOTTOM_TO_TOP;
            default:
                return MODE_ANGLE;
        }
    }

    public boolean isStacked() {
        return stacked;
    }

    /**
     * True if the text runs vertically (turned 90 degrees either way, or stacked).
     */
    public boolean isVertical() {
        return stacked || angle == 90 || angle == 270;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextDirection that = (TextDirection) o;
        return angle == that.angle && stacked == that.stacked && uprightEastAsian == that.uprightEastAsian;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal directions hash alike.
        return (angle * 31 + (stacked ? 1 : 0)) * 31 + (uprightEastAsian ? 1 : 0);
    }

    @Override
    public String toString() {
        return "TextDirection{angle=" + angle + ", stacked=" + stacked + ", uprightEastAsian=" + uprightEastAsian + '}';
    }
}
