package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.env.DebugException2;

/**
 * A type-safe color property object.  Lets you specify colors in different ways,
 * and it calculates red, green, and blue components as you need them.
 */
public final class RgbProperty implements Serializable {
    public static final ColorMap WORD_HIGHLIGHT_COLOR_MAP = new RgbPropertyColorMap();
    private static final ColorMap RGB_COLOR_MAP = new RgbPropertyColorMap();
    public static final RgbProperty BLACK = new RgbProperty(0, 0, 0);
    public static final RgbProperty WHITE = new RgbProperty(255, 255, 255);
    public static final RgbProperty AUTO = new RgbProperty("auto");
    public static final RgbProperty HIDDEN = new RgbProperty("hidden");

    /**
     * Creates an opaque black color using the rgb color map.
     */
    public RgbProperty() {
        this.colorMapping = RGB_COLOR_MAP;
        this.color = new RgbColor();
        this.hidden = false;
        this.auto = false;
    }

    public RgbProperty(RgbColor rgbColor) {
        this.colorMapping = RGB_COLOR_MAP;
        this.color = rgbColor;
        this.hidden = false;
        this.auto = false;
    }

    public RgbProperty(Color color) {
        this.colorMapping = RGB_COLOR_MAP;
        this.color = new RgbColor(color);
        this.hidden = false;
        this.auto = false;
    }

    public RgbProperty(int red, int green, int blue) {
        this(red, green, blue, RGB_COLOR_MAP);
    }

    public RgbProperty(int red, int green, int blue, ColorMap colorMapping) {
        this.colorMapping = colorMapping;
        this.color = new RgbColor(red, green, blue);
        this.hidden = false;
        this.auto = false;
    }

    /**
     * Copy from. used for making a new one we can change.
     *
     * @param src RgbProperty to copy
     */
    public RgbProperty(RgbProperty src) {
        this.colorMapping = src.colorMapping;
        this.color = src.color;
        this.auto = src.auto;
        this.hidden = src.hidden;
    }

    /**
     * Constructor.
     *
     * @param color Color to construct from (uses rgb color map)
     */
    public RgbProperty(String color) {
        this(color, RGB_COLOR_MAP);
    }

    /**
     * Constructor.
     *
     * @param color Color to construct from
     */
    public RgbProperty(String color, ColorMap colorMapping) {
        this.colorMapping = colorMapping;
        // The name checks are case-sensitive and run before the color map, so "Auto" or "NONE" are
        // looked up as names or parsed as hex.
        if (color.equals("auto")) {         // constant values
            this.auto = true;
            this.hidden = false;
            this.color = new RgbColor(RgbColor.BLACK_ALT);
            return;
        }

        if (color.equals("hidden") || color.equals("none")) {         // constant values
            this.hidden = true;
            this.auto = false;
            this.color = RgbColor.WHITE_ALT;
            return;
        }

        this.hidden = false;
        this.auto = false;

        boolean isHex = color.startsWith("#");
        if (isHex)                  // may be "#" and hex, or just hex digits
            color = color.substring(1);

        // Anything from the first '[' on is dropped, so "red[accent1]" resolves as "red".
        int pos = color.indexOf('[');           // strip off "[theme]" and tail
        if (pos != -1)
            color = color.substring(0, pos);

        // A leading '#' always forces hex parsing, even when the rest matches a color name.
        if (isHex || !colorMapping.hasColor(color)) {
            if (color.startsWith("0x"))        // strip a leading 0x
                color = color.substring(2);
            // A string that is neither a known name nor valid hex throws NumberFormatException;
            // only the low 24 bits are kept and alpha is opaque.
            int val = (int) Long.parseLong(color, 16);
            this.color = new RgbColor((val >> 16) & 0xff, (val >> 8) & 0xff, val & 0xff);
        } else {
            this.color = colorMapping.getColor(color);
        }
    }

    public int getColor() {
        return color.getColor();
    }

    /**
     * Unless we are auto, just return the color.
     *
     * @param background Background behind the text
     * @return May be null only if we are not auto.
     */
    public RgbColor resolveColor(RgbColor background) {
        if (!auto)
            return this.color;
        if (background == null)
            return RgbColor.BLACK_ALT;
        HSLColor hsl = new HSLColor(background);
        // Dark backgrounds get white text. Saturation lowers the threshold, so a fully saturated
        // color needs lightness at or below 0.25 for white; gray needs 0.6.
        if (hsl.lightness <= 0.6 - hsl.saturation * 0.35) {
            return RgbColor.WHITE_ALT;
        }
        return RgbColor.BLACK_ALT;
    }

    public Color toAwtColor() {
        if (getAlpha() == 255)
            return new Color(getRed(), getGreen(), getBlue());
        else
            return new Color(getRed(), getGreen(), getBlue(), getAlpha());
    }

    /**
     * Return the color name for this color from the color map, or "none" if there is none.
     *
     * @return Color
     */
    public String toColorString() {
        if (auto)
            return "auto";
        if (hidden)
            return "none";
        String color = colorMapping.findName(this.color);
        if (color != null)
            return color;

        // couldn't find anything
        DebugException2.breakIfDebug();
        return "none";
    }

    public int getRed() {
        return color.getRed();
    }

    public int getGreen() {
        return color.getGreen();
    }

    public int getBlue() {
        return color.getBlue();
    }

    public int getAlpha() {
        return color.getAlpha();
    }

    public boolean isAuto() {
        return auto;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isNone() {
        return hidden;
    }

    /**
     * Returns "auto", "hidden" or the RGB value in hex.
     *
     * @return the value as a string.
     */
    public String getValue() {
        if (this.auto)
            return "auto";
        if (this.hidden)
            return "hidden";
        return this.color.getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RgbProperty that = (RgbProperty) o;

        if (!color.equals(that.color)) return false;
        if (auto != that.auto) return false;
        if (hidden != that.hidden) return false;
        // The map is compared by identity, so the same color under two different map instances is
        // not equal.
        return colorMapping == that.colorMapping;
    }

    @Override
    public int hashCode() {
        // Flags and the map hash are merged with OR, so different properties can collide; equal
        // properties still hash alike.
        return color.hashCode() |
                (hidden ? 0x01000000 : 0) |
                (auto ? 0x02000000 : 0) |
                colorMapping.hashCode();
    }

    @Override
    public String toString() {
        return color == null ? null : "0x" + Integer.toHexString(getColor());
    }

    private final ColorMap colorMapping;
    private final RgbColor color;
    private final boolean auto;
    private final boolean hidden;
}
