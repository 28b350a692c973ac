package net.evsavo.document;

import java.io.Serializable;

/**
 * The underline of a run of text: its type and color.
 * <p>
 * Types: 0 = none, 11 = double, 12 = single, 13 = thick, 14 = words only.
 */
public final class UnderlineProperty implements Serializable {

    /** No underline. */
    public static final int NONE = 0;
    /** Double underline. */
    public static final int DOUBLE = 11;
    /** Single underline. */
    public static final int SINGLE = 12;
    /** Thick underline. */
    public static final int THICK = 13;
    /** Underline words only. */
    public static final int WORDS = 14;

    /** No underline and no color. */
    public static final UnderlineProperty DEFAULT = new UnderlineProperty(NONE);

    /** The type of underline. */
    private final int type;

    /** The color, null to use the text color. */
    private final ColorProperty color;

    /**
     * Creates an underline with no color of its own.
     *
     * @param type the type of underline.
     */
    public UnderlineProperty(int type) {
        // A null color means the text color is used.
        this(type, null);
    }

    /**
     * Creates an underline.
     *
     * @param type  the type of underline.
     * @param color the color, null to use the text color.
     */
    public UnderlineProperty(int type, ColorProperty color) {
        // type is not checked against the constants. Any int is kept as given.
        this.type = type;
        this.color = color;
    }

    /**
     * Gets the type of underline (0 = none).
     */
    public int getType() {
        return type;
    }

    /**
     * Gets the color, null if the text color is used.
     */
    public ColorProperty getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UnderlineProperty that = (UnderlineProperty) o;
        if (type != that.type) return false;
        // Colors compare null-safely; two underlines with no color and the same type are equal.
        return color != null ? color.equals(that.color) : that.color == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal underlines hash alike.
        return 31 * type + (color != null ? color.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "UnderlineProperty{type=" + type + ", color=" + color + '}';
    }
}
