package net.evsavo.document;

import java.io.Serializable;

/**
 * @exclude
 * A specific color to draw on the page.
 *
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ColorProperty implements Serializable {

    // These shared statics are mutable, so reassigning one changes it for every caller.
    public static ColorProperty blackColor = new ColorProperty(RgbProperty.WHITE);
    public static ColorProperty whiteColor = new ColorProperty(RgbProperty.BLACK);
    public static ColorProperty autoColor = new ColorProperty(RgbProperty.AUTO);

    /**
     * The fixed color value, or null if theme_color is used.
     */
    protected RgbProperty rgb;
    protected String themeColor;
    protected Integer themeTint;
    protected Integer themeShade;
    protected Integer alpha;
    // Internal tint and shade are stored as fractions times 25,500,000. A tint of 0.5 is stored as
    // 12,750,000.
    protected static final double TINT_SCALE = 0.255 * 100000000;
    // A value of -1 means no clrMru index; hasIndex and hasValue test for >= 0.
    protected int index = -1;

    protected ColorProperty() {
    }

    /**
     * An RGB value.
     */
    public ColorProperty(RgbColor color, int index) {
        rgb = new RgbProperty(color);
        this.index = index;
    }

    /**
     * An RGB value.
     */
    public ColorProperty(String rgbVal) {
        rgb = new RgbProperty(rgbVal);
    }

    /**
     * Color is either rgb, or theme_color or both.
     */
    public ColorProperty(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade) {
        rgb = rgbProp;
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
    }

    /**
     * Color is either rgb, or theme_color or both.
     */
    public ColorProperty(String rgbVal, String themeColor, Integer themeTint, Integer themeShade) {
        // A null rgbVal leaves rgb null, so the color depends on the theme color alone.
        rgb = rgbVal == null ? null : new RgbProperty(rgbVal);
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
    }

    /**
     * Copy constructor - the properties of src are shared with the new object.
     */
    public ColorProperty(ColorProperty src) {
        // References are shared, not cloned. Changes made through setThemeColor affect only the
        // instance they are called on.
        rgb = src.rgb;
        themeColor = src.themeColor;
        themeTint = src.themeTint;
        themeShade = src.themeShade;
        alpha = src.alpha;
        index = src.index;
    }

    /**
     * An RGB value.
     */
    public ColorProperty(RgbProperty rgb) {
        this.rgb = rgb;
        // Alpha is only filled in when an RgbProperty is supplied. Otherwise it stays null, which
        // equals and hashCode treat as a distinct value.
        if (rgb != null)
            alpha = rgb.getAlpha();
    }

    /**
     * An RGB value.
     */
    public ColorProperty(RgbColor rgb) {
        this.rgb = new RgbProperty(rgb);
        // Unlike the RgbProperty constructor, a null rgb here throws NullPointerException.
        alpha = rgb.getAlpha();
    }

    /**
     * An RGB value.
     */
    public ColorProperty(int red, int green, int blue) {
        rgb = new RgbProperty(red, green, blue);
    }

    /**
     * Color is either rgb, or theme_color or both.
     */
    private ColorProperty(RgbProperty rgbProp, String themeColor, Integer themeTint, Integer themeShade, int index) {
        rgb = rgbProp;
        this.themeColor = themeColor;
        this.themeTint = themeTint;
        this.themeShade = themeShade;
        this.index = index;
    }

    /**
     * Make a copy of this object but modify the listed properties.
     */
    public ColorProperty copyWith(RgbProperty newRgb, String newThemeColor, Integer newThemeTint, Integer newThemeShade) {
        // A null argument keeps the current value, so this method cannot clear a field back to
        // null. The index is always carried over.
        return new ColorProperty(newRgb != null ? newRgb : rgb, newThemeColor != null ? newThemeColor : themeColor,
                newThemeTint != null ? newThemeTint : themeTint, newThemeShade != null ? newThemeShade : themeShade,
                index);
    }

    /**
     * Make a copy of this object but modify the listed properties.
     */
    public ColorProperty copyWithIndex(RgbProperty newRgb, String newThemeColor, Integer newThemeTint, Integer newThemeShade, Integer newIndex) {
        return new ColorProperty(newRgb != null ? newRgb : rgb, newThemeColor != null ? newThemeColor : themeColor,
                newThemeTint != null ? newThemeTint : themeTint, newThemeShade != null ? newThemeShade : themeShade,
                newIndex != null ? newIndex : index);
    }

    public boolean hasValue() {
        // This is true if any of rgb, a theme color or an index is set. An index alone counts as a
        // value even though resolve ignores it.
        return rgb != null || themeColor != null || index >= 0;
    }

    public RgbProperty getRgb() {
        return rgb;
    }

    /**
     * Get the full color spec of this Color.
     *
     * @param theme      Theme - may be null.
     * @param background The default background.
     * @return RgbColor - may be null.
     */
    public RgbColor resolve(Theme theme, RgbColor background) {
        // The fixed rgb is used whenever there is no theme, the theme has no colors, or there is
        // no theme color name. Tint and shade apply only to theme colors.
        if (theme == null || !theme.hasColors() || themeColor == null) {
            if (rgb == null)
                return null;
            return rgb.resolveColor(background);
        }

        RgbColor clr = theme.getColor(themeColor);
        // The HSL round trip is skipped when there is no tint or shade, so the theme's RGB is
        // returned unchanged.
        if (hasThemeTintOrShade()) {
            HSLColor hslclr = toHsl(clr);
            clr = hslclr.toRgbColor();
        }
        return clr;
    }

    protected boolean hasThemeTintOrShade() {
        return themeTint != null || themeShade != null;
    }

    /**
     * Get Tint part of LumMod (normally given as third parameter in color spec) as it standard Hex value.
     */
    public String getTintHex() {
        // This requires themeTint to be non-null. 12,800,000 * 255 / 25,500,000 = 128, which gives
        // "80".
        double num = themeTint * 255.0 / TINT_SCALE;
        return toHex((int) Math.round(num));
    }

    /**
     * Get Tint part of LumMod as text number value. If there is no tint, the shade - 1 is returned.
     */
    public String getTintText() {
        if (themeTint != null) {
            double tint = 1 - themeTint / TINT_SCALE;
            return Double.toString(tint);
        }
        // A shade is reported as a negative fraction. A stored shade of 19,125,000 gives 0.75 - 1
        // = -0.25, which is the inverse of parseTintPair.
        double shade = themeShade / TINT_SCALE - 1;
        return Double.toString(shade);
    }

    /**
     * Get Shade as a number scaled to 100000.
     */
    public int getShadePercent() {
        // This requires themeShade to be non-null. 12,750,000 * 100000 / 25,500,000 = 50000.
        double num = themeShade.intValue() * 100000.0 / TINT_SCALE;
        return (int) Math.round(num);
    }

    /**
     * Get the tint as a fraction.
     */
    public double getTintFraction() {
        return themeTint / TINT_SCALE;
    }

    /**
     * Get Shade as a number scaled to 100000.
     */
    public int getShadeLevel() {
        double num = themeShade * 100000.0 / TINT_SCALE;
        return (int) Math.round(num);
    }

    /**
     * Get Shade as a hex value.
     *
     * @return at least 2 digit hex value.
     */
    public String getShadeHex() {
        double num = themeShade * 255.0 / TINT_SCALE;
        return toHex((int) Math.round(num));
    }

    /**
     * clrMru color index.
     */
    public boolean hasIndex() {
        return index >= 0;
    }

    /**
     * clrMru color index.
     */
    public int getIndex() {
        return index;
    }

    private static String toHex(int num) {
        StringBuilder buf = new StringBuilder(Integer.toHexString(num));
        // This pads to at least two digits, so 5 becomes "05". Values above 255 give more digits.
        while (buf.length() < 2)
            buf.insert(0, '0');
        return buf.toString().toUpperCase();
    }

    public static Integer parseTintHex(String tint) {
        if (tint == null || tint.length() == 0)
            return null;
        // The input is hex in the range 0..FF. "80" (128) becomes 128 * 25,500,000 / 255 =
        // 12,800,000. Non-hex text throws NumberFormatException.
        double num = Integer.parseInt(tint, 16) * TINT_SCALE / 255;
        return (int) Math.round(num);
    }

    public static Integer parseShadeHex(String shade) {
        if (shade == null || shade.length() == 0)
            return null;
        double num = Integer.parseInt(shade, 16) * TINT_SCALE / 255;
        return (int) Math.round(num);
    }

    public static Integer parseTintPercent(String tint) {
        if (tint == null || tint.length() == 0)
            return null;
        // The input is in thousandths of a percent. "50000" becomes 50000 * 25,500,000 / 100000 =
        // 12,750,000.
        double num = Long.parseLong(tint) * TINT_SCALE / 100000;
        return (int) Math.round(num);
    }

    /**
     * @return 0 - tint value. 1 - shade.
     */
    public static Integer[] parseTintPair(String tint) {
        if (tint == null || tint.length() == 0)
            return new Integer[]{null, null};
        double tintPercent = Double.parseDouble(tint);
        // Zero or positive values are tints stored as 1 - value, the part of the color applyTint
        // keeps, so 0.6 becomes 0.4 * 25,500,000. Negative values are shades stored as value + 1, so
        // -0.25 becomes 0.75 * 25,500,000 = 19,125,000.
        if (tintPercent >= 0) {
            int num = (int) Math.round((1 - tintPercent) * TINT_SCALE);
            return new Integer[]{num, null};
        }
        int num = (int) Math.round((tintPercent + 1) * TINT_SCALE);
        return new Integer[]{null, num};
    }

    public static Integer parseShadePercent(String shade) {
        if (shade == null || shade.length() == 0)
            return null;
        double num = Long.parseLong(shade) * TINT_SCALE / 100000;
        return (int) Math.round(num);
    }

    /**
     * Convert from RGB to HSL, and applies tint and shade.
     */
    protected HSLColor toHsl(RgbColor rgb) {
        HSLColor hslclr = new HSLColor(rgb);
        // Tint is applied before shade. When both are set, the result depends on this order.
        if (themeTint != null)
            hslclr.applyTint(themeTint / TINT_SCALE);
        if (themeShade != null)
            hslclr.applyShade(themeShade / TINT_SCALE);
        return hslclr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColorProperty that = (ColorProperty) o;

        if (index != that.index) return false;
        if (rgb != null ? !rgb.equals(that.rgb) : that.rgb != null) return false;
        if (themeColor != null ? !themeColor.equals(that.themeColor) : that.themeColor != null) return false;
        if (themeTint != null ? !themeTint.equals(that.themeTint) : that.themeTint != null) return false;
        if (themeShade != null ? !themeShade.equals(that.themeShade) : that.themeShade != null) return false;
        // Alpha takes part in equality even though copyWith does not carry it over. A copy can
        // therefore differ from its source.
        return !(alpha != null ? !alpha.equals(that.alpha) : that.alpha != null);

    }

    @Override
    public int hashCode() {
        int result = rgb != null ? rgb.hashCode() : 0;
        result = 31 * result + (alpha != null ? alpha.hashCode() : 0);
        result = 31 * result + (themeColor != null ? themeColor.hashCode() : 0);
        result = 31 * result + (themeTint != null ? themeTint.hashCode() : 0);
        result = 31 * result + (themeShade != null ? themeShade.hashCode() : 0);
        result = 31 * result + index;
        return result;
    }

    public String toString() {
        if (rgb == null)
            return null;
        // Auto and hidden values are returned raw. All other values get a "0x" prefix.
        if (rgb.isAuto() || rgb.isHidden())
            return rgb.getValue();
        return "0x" + rgb.getValue();
    }

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String newTheme) {
        themeColor = newTheme;
    }

    public Integer getThemeTint() {
        return themeTint;
    }

    public Integer getThemeShade() {
        return themeShade;
    }
}
