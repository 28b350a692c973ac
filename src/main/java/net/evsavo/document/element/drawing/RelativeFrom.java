/*
 * Stores the vertical reference point for positioning a drawing as a ByteProperty code and
 * converts it to and from two string vocabularies. Codes 1 and 2 are margin and page as in
 * HorizontalRelativeFrom, and the constants from 0x14 up cover text, line and four margins.
 * parseSimple and toSimpleName handle page, text, margin and line; parseFull and toFullName handle
 * all eight, naming TEXT paragraph. TextWrap.withAnchorY reads these codes.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.util.AssertException;

public final class RelativeFrom extends ByteProperty {
    public static final byte TEXT = 0x14;
    public static final byte LINE = 0x15;
    public static final byte BOTTOM_MARGIN = 0x16;
    public static final byte TOP_MARGIN = 0x17;
    public static final byte INSIDE_MARGIN = 0x18;
    public static final byte OUTSIDE_MARGIN = 0x19;

    /**
     * Defaults to margin.
     */
    public RelativeFrom() {
        super((byte) 1);
    }

    public RelativeFrom(byte value) {
        super(value);
    }

    public RelativeFrom(ByteProperty src) {
        super(src);
    }

    // 2 is page, 1 is margin
    public boolean isPageOrMargin() {
        return (getValue() == 2 || getValue() == 1);
    }

    /**
     * A null name throws NullPointerException; an unknown name goes through
     * AssertException._assert(false) and then yields the margin default.
     */
    public static RelativeFrom parseSimple(final String val) {
        if (val.equals("page"))
            return new RelativeFrom((byte) 2);
        else if (val.equals("text"))
            return new RelativeFrom(RelativeFrom.TEXT);
        else if (val.equals("margin"))
            return new RelativeFrom((byte) 1);
        else if (val.equals("line"))
            return new RelativeFrom(RelativeFrom.LINE);

        AssertException._assert(false);
        return new RelativeFrom();
    }

    /**
     * The four margin-side codes have no simple name and come out as margin.
     */
    public String toSimpleName() {
        switch (getValue()) {
            case 2:
                return "page";
            case TEXT:
                return "text";
            case 1:
                return "margin";
            case LINE:
                return "line";
            default:
                AssertException._assert(false);
                return "margin";
        }
    }

    /**
     * paragraph maps to TEXT, so parseFull("paragraph") and parseSimple("text") give the same
     * code.
     */
    public static RelativeFrom parseFull(final String val) {
        if (val.equals("page"))
            return new RelativeFrom((byte) 2);
        else if (val.equals("paragraph"))
            return new RelativeFrom(RelativeFrom.TEXT);
        else if (val.equals("margin"))
            return new RelativeFrom((byte) 1);
        else if (val.equals("line"))
            return new RelativeFrom(RelativeFrom.LINE);
        else if (val.equals("bottomMargin"))
            return new RelativeFrom(RelativeFrom.BOTTOM_MARGIN);
        else if (val.equals("topMargin"))
            return new RelativeFrom(RelativeFrom.TOP_MARGIN);
        else if (val.equals("insideMargin"))
            return new RelativeFrom(RelativeFrom.INSIDE_MARGIN);
        else if (val.equals("outsideMargin"))
            return new RelativeFrom(RelativeFrom.OUTSIDE_MARGIN);

        AssertException._assert(false);
        return new RelativeFrom((byte) 1);
    }

    /**
     * Every code parseFull yields maps back to its full name; other codes give page after the
     * assert call.
     */
    public String toFullName() {
        switch (getValue()) {
            case 2:
                return "page";
            case TEXT:
                return "paragraph";
            case 1:
                return "margin";
            case LINE:
                return "line";
            case BOTTOM_MARGIN:
                return "bottomMargin";
            case TOP_MARGIN:
                return "topMargin";
            case INSIDE_MARGIN:
                return "insideMargin";
            case OUTSIDE_MARGIN:
                return "outsideMargin";
            default:
                AssertException._assert(false);
                return "page";
        }
    }
}
