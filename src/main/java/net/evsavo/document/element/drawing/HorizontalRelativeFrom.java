/*
 * Stores the horizontal reference point for positioning a drawing as a ByteProperty code and maps
 * it to two string vocabularies. The short one (page, text, margin, char) is read by parseShort
 * and written by toShortName; the full one adds inside, outside, left and right margins and goes
 * through parseFull and toFullName. Codes 1 and 2 mean margin and page, as in RelativeFrom and the
 * area classes, and TextWrap.withAnchorX turns these codes into text wrap anchors.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.DebugException2;

/**
 * This is the relative starting point to use when positioning a drawing element on the page.
 */
public final class HorizontalRelativeFrom extends ByteProperty {
    public static final byte COLUMN = 10;
    public static final byte CHARACTER = 11;
    public static final byte INSIDE_MARGIN = 12;
    public static final byte OUTSIDE_MARGIN = 13;
    public static final byte LEFT_MARGIN = 14;
    public static final byte RIGHT_MARGIN = 15;

    /**
     * Defaults to COLUMN, not to page.
     */
    public HorizontalRelativeFrom() {
        super(HorizontalRelativeFrom.COLUMN);
    }

    public HorizontalRelativeFrom(byte value) {
        super(value);
    }

    public HorizontalRelativeFrom(ByteProperty src) {
        super(src);
    }

    /**
     * text maps to COLUMN, and toShortName maps COLUMN back to text. A null name throws
     * NullPointerException; an unknown one falls back to the COLUMN default after the debug break,
     * whereas parseFull falls back to page.
     */
    public static HorizontalRelativeFrom parseShort(final String val) {
        if (val.equals("page"))
            return new HorizontalRelativeFrom((byte) 2);
        else if (val.equals("text"))
            return new HorizontalRelativeFrom(HorizontalRelativeFrom.COLUMN);
        else if (val.equals("margin"))
            return new HorizontalRelativeFrom((byte) 1);
        else if (val.equals("char"))
            return new HorizontalRelativeFrom(HorizontalRelativeFrom.CHARACTER);

        DebugException2.breakIfDebug();
        return new HorizontalRelativeFrom();
    }

    // 2 is page, 1 is margin
    public boolean isPageOrMargin() {
        return (getValue() == 2 || getValue() == 1);
    }

    /**
     * Only page, COLUMN, margin and CHARACTER have short names; the four margin codes that
     * parseFull can produce reach the default and come out as margin.
     */
    public String toShortName() {
        switch (getValue()) {
            case 2:
                return "page";
            case COLUMN:
                return "text";
            case 1:
                return "margin";
            case CHARACTER:
                return "char";
            default:
                DebugException2.breakIfDebug();
                return "margin";
        }
    }

    /**
     * A null name throws NullPointerException; unknown names give page after the debug break.
     */
    public static HorizontalRelativeFrom parseFull(final String val) {
        if (val.equals("page"))
            return new HorizontalRelativeFrom((byte) 2);
        else if (val.equals("margin"))
            return new HorizontalRelativeFrom((byte) 1);
        else if (val.equals("column"))
            return new HorizontalRelativeFrom(COLUMN);
        else if (val.equals("character"))
            return new HorizontalRelativeFrom(CHARACTER);
        else if (val.equals("insideMargin"))
            return new HorizontalRelativeFrom(INSIDE_MARGIN);
        else if (val.equals("leftMargin"))
            return new HorizontalRelativeFrom(LEFT_MARGIN);
        else if (val.equals("outsideMargin"))
            return new HorizontalRelativeFrom(OUTSIDE_MARGIN);
        else if (val.equals("rightMargin"))
            return new HorizontalRelativeFrom(RIGHT_MARGIN);

        DebugException2.breakIfDebug();
        return new HorizontalRelativeFrom((byte) 2);
    }

    /**
     * Each code parseFull produces maps back to the name it was parsed from, so full names
     * round-trip; any other code reports as page.
     */
    public String toFullName() {
        switch (getValue()) {
            case 2:
                return "page";
            case COLUMN:
                return "column";
            case 1:
                return "margin";
            case CHARACTER:
                return "character";
            case INSIDE_MARGIN:
                return "insideMargin";
            case OUTSIDE_MARGIN:
                return "outsideMargin";
            case LEFT_MARGIN:
                return "leftMargin";
            case RIGHT_MARGIN:
                return "rightMargin";
            default:
                DebugException2.breakIfDebug();
                return "page";
        }
    }
}
