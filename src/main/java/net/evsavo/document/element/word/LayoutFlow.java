/*
 * Immutable wrapper for one of four text direction codes, built from a byte, a copy or an
 * attribute string, with getName turning the code back into its long name.
 */
package net.evsavo.document.element.word;

import net.evsavo.env.DebugException2;

/**
 * what direction to place text in a textbox. Horizontal is left to right. Vertical is top to bottom (with letters horz).
 */
public final class LayoutFlow {


    public LayoutFlow(byte value) {
        this.value = value;
    }

    public LayoutFlow(LayoutFlow src) {
        this.value = src.value;
    }


    public LayoutFlow(String val) {
        // Short and long spellings collapse, and "vert270" counts as plain vertical, so getName
        // gives "vertical" rather than the input text; an unrecognised string becomes horizontal.
        if (val.equals("horizontal") || val.equals("horz"))
            value = HORIZONTAL;
        else if (val.equals("vertical") || val.equals("vert") || val.equals("vert270"))
            value = VERTICAL;
        else if (val.equals("horizontal-ideographic"))
            value = HORIZONTAL_IDEOGRAPHIC;
        else if (val.equals("vertical-ideographic"))
            value = VERTICAL_IDEOGRAPHIC;
        else {
            DebugException2.breakIfDebug();
            value = HORIZONTAL;
        }
    }

    /**
     * The value.
     */
    public byte getValue() {
        return value;
    }

    public String getName() {
        switch (value) {
            case HORIZONTAL:
                return "horizontal";
            case VERTICAL:
                return "vertical";
            case HORIZONTAL_IDEOGRAPHIC:
                return "horizontal-ideographic";
            case VERTICAL_IDEOGRAPHIC:
                return "vertical-ideographic";
            // Bytes outside the four constants, possible through the byte constructor, are named
            // horizontal.
            default:
                DebugException2.breakIfDebug();
                return "horizontal";
        }
    }

    public final static byte HORIZONTAL = 0;
    public final static byte VERTICAL = 1;
    public final static byte HORIZONTAL_IDEOGRAPHIC = 2;
    /**
     * ElementTextbox.isVertical treats both VERTICAL and VERTICAL_IDEOGRAPHIC as vertical.
     */
    public final static byte VERTICAL_IDEOGRAPHIC = 3;

    private final byte value;
}
