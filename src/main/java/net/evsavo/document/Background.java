package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.element.ElementChar;

/**
 * The shading (background fill) of a paragraph, run, cell, section or the page: a pattern drawn in
 * the pattern color over the background (fill) color, or a picture.
 * <p>
 * Objects of this class are not changed once made; the with... methods return new objects.
 */
public class Background implements Serializable {

    /** Pattern type: no pattern, only the fill color shows. */
    public static final String CLEAR = "clear";
    /** Pattern type: solid, the pattern color fills everything. */
    public static final String SOLID = "solid";
    /** Pattern type: nil, the shading is removed. */
    public static final String NIL_PATTERN = "nil";

    /** No background. */
    public static final Background DEFAULT = new Background();
    /** Background of text that has none set. */
    public static final Background NIL = new Background();

    /** Color of the pattern (Word w:color, spreadsheet fgColor). */
    private final ColorProperty patternColor;
    /** Color behind the pattern (Word w:fill, spreadsheet bgColor). */
    private final ColorProperty backgroundColor;
    /** Pattern type (clear, solid, pct10, horzStripe, ...). */
    private final String patternType;
    /** Percent of shading, in 1/100 of a percent (10000 = 100%); null if not set. */
    private final Integer shadingPercent;
    /** Background pattern number; null if not set. */
    private final Integer backPattern;
    /** Index of the background picture; null if none. */
    private final Integer pictureIndex;
    /** Gradient type (linear, path) of a gradient fill; null if not a gradient. */
    private String gradientType;
    /** Angle of a linear gradient in degrees; null if not set. */
    private Double degree;
    /** Edges of the inner rectangle of a path gradient (0..1); null if not set. */
    private Double left, top, right, bottom;
    /** Stops of a gradient fill; null if not a gradient. */
    private List<GradientStop> gradientStops;

    /**
     * A background with nothing set.
     */
    public Background() {
        // The cast picks the six-argument color constructor; with bare nulls the call would also
        // match the gradient constructor and not compile.
        this((ColorProperty) null, null, null, null, null, null);
    }

    /**
     * A background with only a background pattern number set.
     *
     * @param backPattern the background pattern.
     */
    public Background(int backPattern) {
        this(null, null, null, null, backPattern, null);
    }

    /**
     * A background with only the pattern type set.
     *
     * @param patternType the pattern type.
     */
    public Background(String patternType) {
        this(null, null, patternType, null, null, null);
    }

    /**
     * A background of a pattern type with pattern and fill colors.
     *
     * @param patternType     the pattern type.
     * @param patternColor    the pattern color.
     * @param backgroundColor the fill color.
     */
    public Background(String patternType, ColorProperty patternColor, ColorProperty backgroundColor) {
        this(patternColor, backgroundColor, patternType, null, null, null);
    }

    /**
     * A background without a picture.
     */
    public Background(ColorProperty patternColor, ColorProperty backgroundColor, String patternType, Integer shadingPercent,
                      Integer backPattern) {
        this(patternColor, backgroundColor, patternType, shadingPercent, backPattern, null);
    }

    /**
     * Creates a background.
     *
     * @param patternColor    the color for the patterns.
     * @param backgroundColor the background pattern color.
     * @param patternType     the pattern type.
     * @param shadingPercent  the percent of shading.
     * @param backPattern     the background pattern.
     * @param pictureIndex    the picture index.
     */
    public Background(ColorProperty patternColor, ColorProperty backgroundColor, String patternType, Integer shadingPercent,
                      Integer backPattern, Integer pictureIndex) {
        this.patternColor = patternColor;
        this.backgroundColor = backgroundColor;
        this.patternType = patternType;
        this.shadingPercent = shadingPercent;
        this.backPattern = backPattern;
        this.pictureIndex = pictureIndex;
    }

    /**
     * A gradient fill: its stops are added with withGradient.
     *
     * @param gradientType the gradient type (linear, path).
     * @param degree       the angle of a linear gradient.
     * @param left         the left edge of the inner rectangle of a path gradient.
     * @param top          the top edge.
     * @param right        the right edge.
     * @param bottom       the bottom edge.
     */
    public Background(String gradientType, Double degree, Double left, Double top, Double right, Double bottom) {
        // The cast is needed for the same reason as in the no-argument constructor.
        this((ColorProperty) null, null, null, null, null, null);
        this.gradientType = gradientType;
        this.degree = degree;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Copy constructor.
     */
    public Background(Background src) {
        this(src.patternColor, src.backgroundColor, src.patternType, src.shadingPercent, src.backPattern, src.pictureIndex);
        // The six-argument constructor leaves the gradient unset, so it is copied separately; the
        // copy gets its own stop list.
        copyGradient(src);
    }

    private void copyGradient(Background src) {
        gradientType = src.gradientType;
        degree = src.degree;
        left = src.left;
        top = src.top;
        right = src.right;
        bottom = src.bottom;
        // A new list, so adding to one background's stops does not change the other's; the
        // GradientStop objects themselves are shared.
        gradientStops = src.gradientStops == null ? null : new ArrayList<>(src.gradientStops);
    }

    /**
     * Returns a new background with the passed values (colors and gradient) replacing this one's where not null.
     */
    public Background withGradient(ColorProperty patternColor, ColorProperty backgroundColor, String patternType,
                                   Integer shadingPercent, Integer backPattern, Integer pictureIndex,
                                   List<GradientStop> gradientStops, String gradientType, Double degree,
                                   Double left, Double top, Double right, Double bottom) {
        // Null means keep this one's value, so these methods can never clear a value; a new
        // Background has to be built for that.
        Background rtn = new Background(patternColor != null ? patternColor : this.patternColor,
                backgroundColor != null ? backgroundColor : this.backgroundColor,
                patternType != null ? patternType : this.patternType,
                shadingPercent != null ? shadingPercent : this.shadingPercent,
                backPattern != null ? backPattern : this.backPattern,
                pictureIndex != null ? pictureIndex : this.pictureIndex);
        // The gradient is copied first, then the passed gradient values are laid over it.
        rtn.copyGradient(this);
        if (gradientStops != null)
            rtn.gradientStops = new ArrayList<>(gradientStops);
        if (gradientType != null)
            rtn.gradientType = gradientType;
        if (degree != null)
            rtn.degree = degree;
        if (left != null)
            rtn.left = left;
        if (top != null)
            rtn.top = top;
        if (right != null)
            rtn.right = right;
        if (bottom != null)
            rtn.bottom = bottom;
        return rtn;
    }

    /**
     * Returns a new background with the passed values replacing this one's where they are not null.
     */
    public Background withValues(ColorProperty patternColor, ColorProperty backgroundColor, String patternType,
                                 Integer shadingPercent, Integer backPattern, Integer pictureIndex) {
        // All gradient arguments are null, so this background's gradient is kept.
        return withGradient(patternColor, backgroundColor, patternType, shadingPercent, backPattern, pictureIndex,
                null, null, null, null, null, null, null);
    }

    public ColorProperty getPatternColor() {
        return patternColor;
    }

    public ColorProperty getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Gets the pattern type.
     */
    public String getPattern() {
        return patternType;
    }

    public Integer getPictureIndex() {
        return pictureIndex;
    }

    public Double getLeft() {
        return left;
    }

    public Double getTop() {
        return top;
    }

    public Double getRight() {
        return right;
    }

    public Double getBottom() {
        return bottom;
    }

    /**
     * Gets a copy of the gradient stops (empty if none); pass a changed list back with withGradient.
     */
    public List<GradientStop> getGradientStops() {
        // Always a new list: changing it leaves this background as it was.
        return gradientStops == null ? new ArrayList<>() : new ArrayList<>(gradientStops);
    }

    /**
     * Gets the colors of the first and the last gradient stop (null where there is no stop).
     */
    public ColorPair getColorPair() {
        if (gradientStops == null || gradientStops.isEmpty())
            return new ColorPair(null, null);
        // With one stop, both colors are that stop's color.
        return new ColorPair(gradientStops.get(0).getColor(), gradientStops.get(gradientStops.size() - 1).getColor());
    }

    /**
     * One stop of a gradient fill: a position (0..1) and its color.
     */
    public static class GradientStop implements Serializable {
        private final double position;
        private final ColorProperty color;

        public GradientStop(double position, ColorProperty color) {
            this.position = position;
            this.color = color;
        }

        public double getPosition() {
            return position;
        }

        public ColorProperty getColor() {
            return color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GradientStop that = (GradientStop) o;
            // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, matching
            // Double.hashCode below.
            return Double.compare(position, that.position) == 0 && (color != null ? color.equals(that.color) : that.color == null);
        }

        @Override
        public int hashCode() {
            return 31 * Double.hashCode(position) + (color != null ? color.hashCode() : 0);
        }
    }

    /**
     * Two colors: those of the first and last stop of a gradient.
     */
    public static class ColorPair implements Serializable {
        private final ColorProperty firstColor;
        private final ColorProperty secondColor;

        public ColorPair(ColorProperty firstColor, ColorProperty secondColor) {
            this.firstColor = firstColor;
            this.secondColor = secondColor;
        }

        public ColorProperty getFirstColor() {
            return firstColor;
        }

        public ColorProperty getSecondColor() {
            return secondColor;
        }
    }

    private boolean isSolid() {
        return SOLID.equals(patternType);
    }

    private static boolean isAutoColor(ColorProperty clr) {
        // A theme color counts even when its RGB part is auto. Only an auto RGB with no theme
        // color, a color with no value, or null is automatic.
        return clr == null || !clr.hasValue() || (clr.getThemeColor() == null && clr.getRgb() != null && clr.getRgb().isAuto());
    }

    /**
     * Gets the color that fills the area: the pattern color of a solid pattern, else the fill color.
     *
     * @return the color, or null if none.
     */
    public ColorProperty getColor() {
        // A solid pattern covers the fill, so its color wins; a solid pattern with an automatic
        // color falls back to the fill color.
        if (isSolid() && !isAutoColor(patternColor))
            return patternColor;
        // A non-solid pattern over an automatic fill gives null, whatever the pattern color.
        if (!isAutoColor(backgroundColor))
            return backgroundColor;
        return null;
    }

    /**
     * Gets the fill color resolved without a theme.
     *
     * @return the color, or null if none.
     */
    public RgbColor getColorValue() {
        return resolve(null, null);
    }

    /**
     * Gets the fill color as an RGB int, resolved without a theme.
     *
     * @return the color, or null if none.
     */
    public Integer getFillColor() {
        RgbColor clr = getColorValue();
        return clr == null ? null : clr.getColor();
    }

    /**
     * True if no color is set (the background is automatic).
     */
    public boolean isAuto() {
        return getColor() == null;
    }

    /**
     * True if nothing is drawn: no color and no picture.
     */
    public boolean isEmpty() {
        // A background with only a picture is not empty, though isAuto() is true for it.
        return getColor() == null && pictureIndex == null;
    }

    /**
     * True if the background does not hide what is behind it.
     */
    public boolean isTransparent() {
        // A nil pattern is transparent even when a color is set.
        return NIL_PATTERN.equals(patternType) || getColor() == null;
    }

    /**
     * Resolves the fill color, mixing the pattern color into the fill color by the shading percent.
     *
     * @param theme The theme for theme colors (may be null).
     * @param chr   The text drawn on the background (may be null); its background color is the base
     *              for a color without an RGB value.
     * @return the color, or null if none.
     */
    public RgbColor resolve(Theme theme, ElementChar chr) {
        ColorProperty clr = getColor();
        if (clr == null)
            return null;
        RgbColor base = null;
        // The text's own background is the base for colors without an RGB value, unless it is this
        // same object or automatic. It is resolved with no text, so this goes one level deep only.
        if (chr != null && chr.getEffectiveBackground() != this && !chr.getEffectiveBackground().isAuto())
            base = chr.getEffectiveBackground().resolve(theme, null);
        RgbColor rtn = clr.resolve(theme, base);
        // Mixing happens only for a non-solid pattern with a set pattern color and 0 <
        // shadingPercent < 10000. A value of 0, 10000 or outside that range gives the fill color
        // unmixed.
        if (rtn != null && shadingPercent != null && !isSolid() && patternColor != null && !isAutoColor(patternColor)
                && shadingPercent > 0 && shadingPercent < 10000) {
            RgbColor pattern = patternColor.resolve(theme, base);
            if (pattern != null) {
                // Example: shadingPercent 2500 gives pct 0.25; fill red 200 and pattern red 0 give
                // 200 * 0.75 + 0 * 0.25 = 150.
                double pct = shadingPercent / 10000.0;
                rtn = new RgbColor((int) Math.round(rtn.getRed() * (1 - pct) + pattern.getRed() * pct),
                        (int) Math.round(rtn.getGreen() * (1 - pct) + pattern.getGreen() * pct),
                        (int) Math.round(rtn.getBlue() * (1 - pct) + pattern.getBlue() * pct));
            }
        }
        return rtn;
    }

    /**
     * Resolves the fill color.
     */
    public RgbColor resolve(Theme theme) {
        return resolve(theme, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Background that = (Background) o;
        if (patternColor != null ? !patternColor.equals(that.patternColor) : that.patternColor != null) return false;
        if (backgroundColor != null ? !backgroundColor.equals(that.backgroundColor) : that.backgroundColor != null) return false;
        if (patternType != null ? !patternType.equals(that.patternType) : that.patternType != null) return false;
        if (shadingPercent != null ? !shadingPercent.equals(that.shadingPercent) : that.shadingPercent != null) return false;
        if (backPattern != null ? !backPattern.equals(that.backPattern) : that.backPattern != null) return false;
        if (gradientType != null ? !gradientType.equals(that.gradientType) : that.gradientType != null) return false;
        if (degree != null ? !degree.equals(that.degree) : that.degree != null) return false;
        if (left != null ? !left.equals(that.left) : that.left != null) return false;
        if (top != null ? !top.equals(that.top) : that.top != null) return false;
        if (right != null ? !right.equals(that.right) : that.right != null) return false;
        if (bottom != null ? !bottom.equals(that.bottom) : that.bottom != null) return false;
        if (gradientStops != null ? !gradientStops.equals(that.gradientStops) : that.gradientStops != null) return false;
        return pictureIndex != null ? pictureIndex.equals(that.pictureIndex) : that.pictureIndex == null;
    }

    @Override
    public int hashCode() {
        // hashCode leaves out degree and the rectangle edges; equal objects still hash alike
        // because every field it uses is also compared by equals.
        int result = patternColor != null ? patternColor.hashCode() : 0;
        result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
        result = 31 * result + (patternType != null ? patternType.hashCode() : 0);
        result = 31 * result + (shadingPercent != null ? shadingPercent.hashCode() : 0);
        result = 31 * result + (backPattern != null ? backPattern.hashCode() : 0);
        result = 31 * result + (pictureIndex != null ? pictureIndex.hashCode() : 0);
        result = 31 * result + (gradientType != null ? gradientType.hashCode() : 0);
        result = 31 * result + (gradientStops != null ? gradientStops.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The gradient is left out, so two unequal backgrounds can print the same.
        return "Background{patternColor=" + patternColor + ", backgroundColor=" + backgroundColor + ", patternType=" + patternType
                + ", shadingPercent=" + shadingPercent + ", backPattern=" + backPattern + ", pictureIndex=" + pictureIndex + '}';
    }
}
