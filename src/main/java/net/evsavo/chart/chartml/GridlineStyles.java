package net.evsavo.chart.chartml;

import net.evsavo.chart.ChartColor;

/**
 * Width and color of the four kinds of gridlines of a plot area: horizontal and vertical, major
 * and minor. Gridlines an axis does not ask for have width 0 and a transparent color.
 */
public class GridlineStyles {

    /** Width (twips) and color (renderer ARGB) of one kind of gridline. */
    public static class GridlineStyle {
        public int width;
        /**
         * Transparent by default, so a style with no gridlines draws nothing even when its width
         * is read.
         */
        public int color = ChartColor.TRANSPARENT_ARGB;

        GridlineStyle() {
        }

        /**
         * A null element leaves width 0 and the transparent color, which is the "no gridlines"
         * style.
         */
        GridlineStyle(ChartElement.GridlinesElement gridlines) {
            if (gridlines != null) {
                width = gridlines.getWidthTwips();
                color = gridlines.getColor();
            }
        }
    }

    /**
     * The styles start empty, so the getters never return null before applyGridlines runs.
     */
    private GridlineStyle horzMajor = new GridlineStyle();
    private GridlineStyle horzMinor = new GridlineStyle();
    private GridlineStyle vertMajor = new GridlineStyle();
    private GridlineStyle vertMinor = new GridlineStyle();

    /**
     * Takes the gridlines from the axes: vertical gridlines from the horizontal (category) axis,
     * horizontal gridlines from the vertical axis.
     *
     * @param vertGridAxis the axis whose gridlines run vertically (the bottom axis), or null
     * @param horzGridAxis the axis whose gridlines run horizontally, or null
     */
    public void applyGridlines(ChartAxis vertGridAxis, ChartAxis horzGridAxis) {
        // Each call replaces all four styles. An axis passed as null, or one without that kind of
        // gridline, resets that style to empty rather than keeping an earlier one.
        vertMajor = new GridlineStyle(vertGridAxis != null && vertGridAxis.hasMajorGridlines() ? vertGridAxis.getMajorGridlines() : null);
        vertMinor = new GridlineStyle(vertGridAxis != null && vertGridAxis.hasMinorGridlines() ? vertGridAxis.getMinorGridlines() : null);
        horzMajor = new GridlineStyle(horzGridAxis != null && horzGridAxis.hasMajorGridlines() ? horzGridAxis.getMajorGridlines() : null);
        horzMinor = new GridlineStyle(horzGridAxis != null && horzGridAxis.hasMinorGridlines() ? horzGridAxis.getMinorGridlines() : null);
    }

    public GridlineStyle getHorzMajor() {
        return horzMajor;
    }

    public GridlineStyle getHorzMinor() {
        return horzMinor;
    }

    public GridlineStyle getVertMajor() {
        return vertMajor;
    }

    public GridlineStyle getVertMinor() {
        return vertMinor;
    }
}
