/*
 * Holds a vertical area as a ByteProperty code and converts it to and from a hyphenated name. It
 * mirrors HorizontalArea: 1 and 2 are margin and page, 3 and 4 the inner and outer margin areas,
 * and codes 20 and 21 the top and bottom margin areas, so the same six names round-trip through
 * setAreaName and getAreaName.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.DebugException2;

public class VerticalArea extends ByteProperty {
    public static final byte TOP_MARGIN_AREA = 20;
    public static final byte BOTTOM_MARGIN_AREA = 21;

    // defaults to page
    public VerticalArea() {
        super((byte) 2);
    }

    public VerticalArea(byte area) {
        super(area);
    }

    public VerticalArea(final VerticalArea src) {
        super(src);
    }

    /**
     * A null name throws NullPointerException; an unknown name triggers the debug break and then
     * stores page.
     */
    public void setAreaName(final String val) {
        if (val.equals("page"))
            setValue((byte) 2);
        else if (val.equals("margin"))
            setValue((byte) 1);
        else if (val.equals("top-margin-area"))
            setValue(VerticalArea.TOP_MARGIN_AREA);
        else if (val.equals("bottom-margin-area"))
            setValue(VerticalArea.BOTTOM_MARGIN_AREA);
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
            case VerticalArea.TOP_MARGIN_AREA:
                return "top-margin-area";
            case VerticalArea.BOTTOM_MARGIN_AREA:
                return "bottom-margin-area";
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
