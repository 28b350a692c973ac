package net.evsavo.document;

import java.io.Serializable;

/**
 * One side of a border: the line style, the width in twips, the color, and the space between the
 * border and the text it surrounds.
 * <p>
 * Line styles are the Word border numbers: 0 = none, 1 = single, 2 = thick, 3 = double,
 * 4 = dotted, 5 = dashed, 20 = dash small gap, 24 = outset, 25 = inset, 26 = nil (no border).
 */
public class Border implements Serializable {

    /** Line style: no border. */
    public static final int STYLE_NONE = 0;
    /** Line style: single line. */
    public static final int STYLE_SINGLE = 1;
    /** Line style: double line. */
    public static final int STYLE_DOUBLE = 3;
    /** Line style: nil, the border is explicitly removed. */
    public static final int STYLE_NIL = 26;

    /** A border with no line. */
    public static final Border NONE = new Border(STYLE_NONE, 0, null);
    /** The border used where none is set. */
    public static final Border DEFAULT_BORDER = NONE;

    /** The line style. */
    protected int style;
    /** The width in twips. */
    protected int width;
    /** The color, null for automatic. */
    protected ColorProperty color;
    /** Space between the border and the text, in twips (null if not set). */
    protected Integer space;
    /** Offset of a page border from the page edge or text, in twips. */
    protected int offset;
    /** False if the border is set but not to be drawn. */
    protected boolean visible;
    /** The spreadsheet style name this border was read from (null if not from a spreadsheet). */
    protected String name;

    /**
     * Creates a border.
     *
     * @param style The line style.
     * @param width The width in twips.
     * @param color The color (null for automatic).
     */
    public Border(final int style, final int width, final ColorProperty color) {
        // A none or nil style starts the border hidden, and any other style starts it visible.
        // Name, space and offset stay unset here, so offset is 0 and space is null.
        this.style = style;
        this.width = width;
        this.color = color;
        this.visible = !isNoneStyle(style);
    }

    /**
     * Creates a border read from a spreadsheet style.
     *
     * @param name   The spreadsheet style name (thin, medium, thick, double, ...).
     * @param style  The line style.
     * @param color  The color (null for automatic).
     * @param width  The width in twips, or null to take it from the style name.
     * @param space  The space to the text, or null.
     * @param offset The offset, or null for 0.
     */
    public Border(final String name, final int style, final ColorProperty color, final Integer width, final Integer space,
                  final Integer offset) {
        // A null width falls back to the width of the style name. For example, "thick" gives 45
        // twips and an unknown name gives 15.
        this(style, width != null ? width : widthForName(name), color);
        this.name = name;
        this.space = space;
        // A null offset is stored as 0, so it cannot be told apart from an explicit 0 afterwards.
        this.offset = offset != null ? offset : 0;
    }

    /**
     * Copy constructor.
     *
     * @param src The border to copy.
     */
    public Border(final Border src) {
        this.style = src.style;
        this.width = src.width;
        // The copy shares the same ColorProperty object as the source.
        this.color = src.color;
        this.space = src.space;
        this.offset = src.offset;
        this.visible = src.visible;
        this.name = src.name;
    }

    /**
     * Creates a border; a null width is 0.
     */
    public static Border create(final int style, final Integer width, final ColorProperty color) {
        return new Border(style, width != null ? width : 0, color);
    }

    private static boolean isNoneStyle(final int style) {
        return style == STYLE_NONE || style == STYLE_NIL;
    }

    /** Width in twips of a spreadsheet border style name. */
    private static int widthForName(final String name) {
        // A null name gives 0 twips, while an unknown name gives 15, the same as thin.
        if (name == null)
            return 0;
        switch (name) {
            case "hair":
                return 5;
            case "medium":
            case "mediumDashed":
            case "mediumDashDot":
            case "mediumDashDotDot":
            case "slantDashDot":
                return 30;
            case "thick":
            case "double":
                return 45;
            default:
                return 15;
        }
    }

    /**
     * Parses a width: a CSS length (px, pt, in, cm, mm, or twips with no unit) or thin / medium / thick.
     *
     * @param value The width text.
     * @return The width in twips.
     */
    public static int parseWidth(final String value) {
        // Keywords are checked before units because "thin" ends in "in" and would otherwise be
        // read as inches. A null value throws NullPointerException, and text with no number throws
        // NumberFormatException.
        final String val = value.trim().toLowerCase();
        switch (val) {
            case "thin":
                return 15;
            case "medium":
                return 45;
            case "thick":
                return 75;
            default:
                break;
        }
        // Text with no known suffix is already twips. Examples: "2px" is 30, "1.5pt" is 30, "1cm"
        // is 567 and "10mm" is 567.
        double factor = 1;
        String num = val;
        if (val.endsWith("px")) {
            factor = 15;
            num = val.substring(0, val.length() - 2);
        } else if (val.endsWith("pt")) {
            factor = 20;
            num = val.substring(0, val.length() - 2);
        } else if (val.endsWith("in")) {
            factor = 1440;
            num = val.substring(0, val.length() - 2);
        } else if (val.endsWith("cm")) {
            factor = 1440 / 2.54;
            num = val.substring(0, val.length() - 2);
        } else if (val.endsWith("mm")) {
            factor = 144 / 2.54;
            num = val.substring(0, val.length() - 2);
        }
        return (int) Math.round(Double.parseDouble(num.trim()) * factor);
    }

    /**
     * Returns a copy with the passed values replaced where not null.
     */
    public Border withValues(final Integer style, final Integer width, final ColorProperty color) {
        final Border rtn = new Border(this);
        // Setting a style recomputes visibility from it. A copy given the nil style comes out
        // invisible even when the source was visible.
        if (style != null) {
            rtn.style = style;
            rtn.visible = !isNoneStyle(style);
        }
        if (width != null)
            rtn.width = width;
        if (color != null)
            rtn.color = color;
        return rtn;
    }

    /**
     * Returns a copy with the passed values replaced where not null; makeVisible marks the copy visible.
     */
    public Border withSettings(final Integer style, final Integer width, final ColorProperty color, final boolean makeVisible) {
        final Border rtn = withValues(style, width, color);
        // This runs after withValues, so it overrides the visibility the style gave. isHidden
        // still reports true for a none or nil style.
        if (makeVisible)
            rtn.visible = true;
        return rtn;
    }

    /**
     * Returns a copy with the width and space scaled.
     *
     * @param pct Percent to scale by: 1.0 = 100%.
     */
    public Border scale(final double pct) {
        final Border rtn = new Border(this);
        // Math.round rounds halves up, so width 15 at 1.5 gives 23. The offset is not scaled, and
        // a null space stays null.
        rtn.width = (int) Math.round(width * pct);
        if (space != null)
            rtn.space = (int) Math.round(space * pct);
        return rtn;
    }

    public int getStyle() {
        return style;
    }

    protected void setStyle(final int style) {
        this.style = style;
    }

    public int getWidth() {
        return width;
    }

    /** The drawn thickness in twips. */
    public int getThickness() {
        return isNone() ? 0 : width;
    }

    /**
     * The weight of this border when two borders meet: the width times the number of lines, darker
     * colors weighing a little more at the same width.
     *
     * @param theme        The document theme to resolve theme colors (may be null).
     * @param countBorders The number of outer sides set on the owner of this border.
     */
    public double getThickness(final Theme theme, final int countBorders) {
        // Color adds at most 765 / 7650 = 0.1, which is less than one twip. It only decides
        // between borders of equal width and line count. A 15 twip black double line weighs 30.1
        // and a white one weighs 30.0.
        if (isNone() || countBorders == 0)
            return 0;
        double rtn = (double) width * (isDouble() ? 2 : 1);
        if (color != null) {
            final RgbColor clr = color.resolve(theme, null);
            if (clr != null) {
                final int rgb = clr.getColor();
                final int brightness = ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
                rtn += (765 - brightness) / 7650.0;
            }
        }
        return rtn;
    }

    /** The height the border takes up: its width plus the space to the text. */
    public int getFootprint() {
        // A none or nil border takes up no room, even when space is set.
        if (isNone())
            return 0;
        return width + (space != null ? space : 0);
    }

    public ColorProperty getColor() {
        return color;
    }

    public Integer getSpace() {
        return space;
    }

    public int getOffset() {
        return offset;
    }

    public String getName() {
        return name;
    }

    /** True if this is a double line. */
    public boolean isDouble() {
        return style == STYLE_DOUBLE;
    }

    /** True if the style is none or nil. */
    public boolean isNone() {
        return isNoneStyle(style);
    }

    /** True if nothing is drawn: no line or no width. */
    public boolean isEmpty() {
        // A border with visible false is not empty by this test. Use isHidden for that.
        return isNone() || width <= 0;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHidden() {
        return !visible || isNone();
    }

    @Override
    public boolean equals(final Object o) {
        // name takes part in neither equals nor hashCode, so borders that differ only by
        // spreadsheet style name are equal.
        if (this == o) return true;
        if (!(o instanceof Border)) return false;
        final Border that = (Border) o;
        if (style != that.style) return false;
        if (width != that.width) return false;
        if (offset != that.offset) return false;
        if (visible != that.visible) return false;
        if (space != null ? !space.equals(that.space) : that.space != null) return false;
        return color != null ? color.equals(that.color) : that.color == null;
    }

    @Override
    public int hashCode() {
        int result = style;
        result = 31 * result + width;
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (space != null ? space.hashCode() : 0);
        result = 31 * result + offset;
        result = 31 * result + (visible ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Border{style=" + style + ", width=" + width + ", color=" + color + ", space=" + space
                + ", offset=" + offset + ", visible=" + visible + '}';
    }
}
