package net.evsavo.document;

import com.itextpdf.text.BaseColor;

import java.awt.Color;
import java.io.Serializable;

public final class RgbColor implements Serializable, Comparable {
    public static final RgbColor WHITE = new RgbColor(255, 255, 255);
    public static final RgbColor WHITE_ALT = WHITE;
    public static final RgbColor SILVER = new RgbColor(192, 192, 192);
    public static final RgbColor SILVER_ALT = SILVER;
    public static final RgbColor GRAY = new RgbColor(128, 128, 128);
    public static final RgbColor GRAY_ALT = GRAY;
    public static final RgbColor DARK_GRAY = new RgbColor(64, 64, 64);
    public static final RgbColor DARK_GRAY_ALT = DARK_GRAY;
    public static final RgbColor BLACK = new RgbColor(0, 0, 0);
    public static final RgbColor BLACK_ALT = BLACK;
    public static final RgbColor RED = new RgbColor(255, 0, 0);
    public static final RgbColor RED_ALT = RED;
    public static final RgbColor PINK = new RgbColor(255, 175, 175);
    public static final RgbColor PINK_ALT = PINK;
    public static final RgbColor ORANGE = new RgbColor(255, 200, 0);
    public static final RgbColor ORANGE_ALT = ORANGE;
    public static final RgbColor YELLOW = new RgbColor(255, 255, 0);
    public static final RgbColor YELLOW_ALT = YELLOW;
    public static final RgbColor GREEN = new RgbColor(0, 255, 0);
    public static final RgbColor GREEN_ALT = GREEN;
    public static final RgbColor MAGENTA = new RgbColor(255, 0, 255);
    public static final RgbColor MAGENTA_ALT = MAGENTA;
    public static final RgbColor CYAN = new RgbColor(0, 255, 255);
    public static final RgbColor CYAN_ALT = CYAN;
    public static final RgbColor BLUE = new RgbColor(0, 0, 255);
    public static final RgbColor BLUE_ALT = BLUE;

    /**
     * Creates opaque black.
     */
    public RgbColor() {
        blue = green = red = 0;
        alpha = (byte) 0xff;
    }

    /**
     * Copy from. used for making a new one we can change.
     *
     * @param src  RgbColor to copy
     */
    public RgbColor(RgbColor src) {
        red = src.red;
        green = src.green;
        blue = src.blue;
        alpha = src.alpha;
    }

    public RgbColor(RgbColor src, int alpha) {
        red = src.red;
        green = src.green;
        blue = src.blue;
        this.alpha = (byte) alpha;
    }

    public RgbColor(int red, int green, int blue) {
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
        alpha = (byte) 0xff;
    }

    public RgbColor(int red, int green, int blue, int alpha) {
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
        this.alpha = (byte) alpha;
    }

    /**
     * Constructor.
     *
     * @param number Number to construct from
     */
    public RgbColor(String number) {
        Color clr = Color.decode(number);
        red = (byte) clr.getRed();
        green = (byte) clr.getGreen();
        blue = (byte) clr.getBlue();
        alpha = (byte) clr.getAlpha();
    }

    public RgbColor(Color clr) {
        red = (byte) clr.getRed();
        green = (byte) clr.getGreen();
        blue = (byte) clr.getBlue();
        alpha = (byte) clr.getAlpha();
    }

    /**
     * Creates a color from a hex code, with or without a leading '#'.
     *
     * @param hex the hex code.
     */
    public static RgbColor fromHexCode(String hex) {
        Color clr = Color.decode("#" + hex.replace("#", ""));
        return new RgbColor(clr.getRed(), clr.getGreen(), clr.getBlue(), clr.getAlpha());
    }

    public int getColor() {
        // Alpha is left out, so colors that differ only in alpha give the same value here and in
        // compareTo.
        return (getRed() << (16)) | (getGreen() << 8) | (getBlue());
    }


    public int getColorWithAlpha() {
        // Alpha 0xff shifted by 24 sets the sign bit, so opaque colors give a negative int and a
        // negative hashCode.
        return (getAlpha() << 24) | (getRed() << 16) | (getGreen() << 8) | (getBlue());
    }

    public Color getJavaColor() {
        return new Color(getRed(), getGreen(), getBlue(), getAlpha());
    }

    public BaseColor getITextColor() {
        return new BaseColor(getRed(), getGreen(), getBlue(), getAlpha());
    }

    /**
     * Return the color the same way ChartDirector uses it. This is an RGB color where top bits are the alpha of
     * the color. An alpha of 0xff means completely transparent, an alpha of 0x00 means completely opaque.
     *
     * @return integer with RGB and alpha bits as ChartDirector wants.
     */
    public int getChartDirectorColor() {
        // Alpha is inverted for ChartDirector: opaque 0xff becomes 0x00 in the top byte, and fully
        // transparent 0x00 becomes 0xff.
        return ((~getAlpha() & 0xff) << 24) | (getRed() << 16) | (getGreen() << 8) | (getBlue());
    }

    public int getRed() {
        // Channels are stored as signed bytes; masking with 0xff returns 0 to 255, so 200 is
        // stored as -56 and read back as 200.
        return red & 0xff;
    }

    public int getGreen() {
        return green & 0xff;
    }

    public int getBlue() {
        return blue & 0xff;
    }

    public int getAlpha() {
        return alpha & 0xff;
    }

    /**
     * Returns the RGB value as an upper case hex string, padded to six digits.
     *
     * @return the RGB value in hex.
     */
    public String getValue() {
        return toPaddedHex(getColor());
    }

    private static String toPaddedHex(int num) {
        StringBuffer buf = new StringBuffer(Integer.toHexString(num));
        // getColor never sets the top byte, so getValue always yields six digits; eight only
        // appear for values that carry alpha.
        int len = (num & 0xff000000) == 0 ? 6 : 8;    // only include alpha if needed
        while (buf.length() < len)
            buf.insert(0, '0');
        return buf.toString().toUpperCase();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RgbColor rgbColor = (RgbColor) o;

        if (blue != rgbColor.blue) return false;
        if (green != rgbColor.green) return false;
        if (red != rgbColor.red) return false;
        if (alpha != rgbColor.alpha) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return getColorWithAlpha();
    }

    @Override
    public String toString() {
        return "0x" + toHexString();
    }

    /**
     * Returns the RGB value as a hex string without padding.
     *
     * @return the RGB value in hex.
     */
    public String toHexString() {
        return Integer.toHexString(getColor());
    }

    /**
     * Print the red, green, blue and alpha values separated by commas.
     *
     * @return RGBA as string
     */
    public String prettyPrint() {
        return String.format("%s, %s, %s, %s)", getRed(), getGreen(), getBlue(), getAlpha());
    }

    @Override
    public int compareTo(Object obj) {
        if (!(obj instanceof RgbColor))
            return 0;
        // Subtraction stays in range because getColor is at most 0xFFFFFF; non-RgbColor objects
        // compare as equal.
        return getColor() - ((RgbColor) obj).getColor();
    }

    private final byte red;
    private final byte green;
    private final byte blue;
    private final byte alpha;
}
