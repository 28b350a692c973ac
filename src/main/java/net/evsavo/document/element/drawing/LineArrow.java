/*
 * Describes a line-end arrow by type, length and width size classes, line width and color, and
 * turns the size classes into numeric extents. scaleOf maps a size to a factor of 1, 2/3 or 1/2,
 * and the Emu getters multiply 127000 by that factor, round, and add the line width.
 */
package net.evsavo.document.element.drawing;

import java.awt.Color;

public class LineArrow {
    public enum Size {
        lg, med, sm;
    }

    public enum Type {
        arrow, diamond, none, oval, stealth, triangle;
    }

    private Type type = Type.none;
    private Size length;
    private Size width;
    private int lineWidth;
    private Color color;

    public static final LineArrow NONE = new LineArrow(Type.none);

    private LineArrow(final Type type) {
        this.type = Type.none;
    }

    LineArrow(final Type type, final Size length, final Size width, final int lineWidth, final Color color) {
        // A null type is stored as none, so getType does not return null for objects built here.
        this.type = (type != null) ? type : Type.none;
        this.length = length;
        this.width = width;
        this.lineWidth = lineWidth;
        this.color = color;
    }

    public Type getType() {
        return type;
    }

    public int getStartOffset() {
        return 127000 - getLineWidth();
    }

    /**
     * For example a med width with lineWidth 12700 gives round(127000 × 2/3) = 84667, plus 12700 =
     * 97367.
     */
    public int getWidthEmu() {
        return Math.round(127000.0F * scaleOf(width)) + getLineWidth();
    }

    public int getLengthEmu() {
        return Math.round(127000.0F * scaleOf(length)) + getLineWidth();
    }

    /**
     * A null size scales like lg, at factor 1.
     */
    public float scaleOf(final Size size) {
        if (size == null)
            return 1;

        switch (size) {
            case lg:
                return 1;
            case med:
                return 2.0f / 3.0f;
            case sm:
                return 0.5f;
            default:
                return 1;
        }
    }

    public Size getWidth() {
        return width;
    }

    public Size getLength() {
        return length;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public Color getColor() {
        return color;
    }
}
