/*
 * Holds a horizontal area as a ByteProperty code and converts it to and from a hyphenated name.
 * Codes 1 and 2 are margin and page, 3 and 4 the inner and outer margin areas, and the two
 * constants the left and right margin areas; setAreaName and getAreaName map the same six names,
 * so any of these codes survives a round trip.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.DebugException2;

public class HorizontalArea extends ByteProperty {
    public static final byte LEFT_MARGIN_AREA = 10;
    public static final byte RIGHT_MARGIN_AREA = 11;

    // defaults to page
    public HorizontalArea() {
        super((byte) 2);
    }

    public HorizontalArea(byte area) {
        super(area);
    }

    public HorizontalArea(final HorizontalArea src) {
        super(src);
    }

    /**
     * A null name throws NullPointerException; an unknown name calls DebugException2.breakIfDebug
     * and then stores page.
     */
    public void setAreaName(final String val) {
        if (val.equals("page"))
            setValue((byte) 2);
        else if (val.equals("margin"))
            setValue((byte) 1);
        else if (val.equals("left-margin-area"))
            setValue(HorizontalArea.LEFT_MARGIN_AREA);
        else if (val.equals("right-margin-area"))
            setValue(HorizontalArea.RIGHT_MARGIN_AREA);
        else if (val.equals("inner-margin-area"))
            setValue((byte) 3);
        else if (val.equals("outer-margin-area"))
            setValue((byte) 4);
        else {
            DebugException2.breakIfDebug();
            setValue((byte) 2);
        }
    }

    /**
     * Codes outside the six known ones report as page after the debug break.
     */
    public String getAreaName() {
        switch (getValue()) {
            case 2:
                return "page";
            case 1:
                return "margin";
            case HorizontalArea.LEFT_MARGIN_AREA:
                return "left-margin-area";
            case HorizontalArea.RIGHT_MARGIN_AREA:
                return "right-margin-area";
            case 3:
                return "inner-margin-area";
            case 4:
                return "outer-margin-area";
            default:
                DebugException2.breakIfDebug();
                return "page";
        }

    }
}
