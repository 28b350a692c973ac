/*
 * Converts DrawingML fill descriptions (solid, pattern and gradient) into integer color values for
 * a ChartDirector chart, resolving theme-relative colors against the Theme given at construction.
 * The create hooks inherited from FillBrushFactory each delegate to a typed get method, and those
 * methods call the chart's color factories (pattern, gradient, linear and radial gradient) when a
 * plain ARGB value is not enough. Gradients need an area in chart pixels; when the caller supplies
 * none, the driver's chart bounds are used. The nested AlternateFillFactory differs only in the
 * default color value it returns.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import net.evsavo.document.Theme;
import net.evsavo.env.ChartImageUtils;
import net.evsavo.env.Log;
import net.evsavo.format.drawingml.color.FillBrushFactory;
import net.evsavo.format.drawingml.color.GradientFill;
import net.evsavo.format.drawingml.color.PatternFill;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.RelativeRect;
import net.evsavo.util.geom.OffsetLine;

public class ChartFillFactory extends FillBrushFactory {
    private static final Log log = Log.getLogger(ChartFillFactory.class);

    private final BaseChart chart;
    private final CDChartDriver driver;
    private Theme theme;

    public ChartFillFactory(CDChartDriver driver, Theme theme) {
        super(theme);
        // The chart is read once from the driver here, so the driver must already hold its chart
        // when the factory is built; later chart replacement is not seen.
        this.chart = driver.chart;
        this.driver = driver;
        this.theme = theme;
    }

    protected Integer getSolidColor(SolidFill fill) {
        // Resolves theme references through the stored theme to an ARGB integer, which
        // ChartDirector accepts directly as a color.
        return fill.getColor().toArgb(theme);
    }

    protected Integer getPatternColor(PatternFill fill) {
        int fillColor;
        try {
            byte[] image = fill.patternImage(theme);
            // The pattern is rendered to an image and registered with the chart, which returns a
            // color handle that paints that pattern.
            fillColor = ChartImageUtils.setPatternFromImage(image, chart);
        } catch (Exception e) {
            log.error("Error loading image file for chart pattern fills." +
                    "Defaulting to solid fill.", e);

            //Return a fill color since we failed.
            fillColor = fill.getBackgroundColor().resolve(theme, null).getColor();
        }
        return fillColor;
    }

    protected Integer getGradientColor(GradientFill fill, Rectangle2D.Double fillCalculationArea) {
        // With no explicit area, the gradient geometry is computed against the whole chart bounds
        // from the driver.
        if (fillCalculationArea == null)
            fillCalculationArea = getDefaultFillArea();

        // A linear gradient wins if both kinds are set; with neither, only the stops are passed
        // and the chart's own default gradient geometry applies.
        if (fill.linearGradient != null)
            return getLinearGradientColor(fill, fillCalculationArea);

        if (fill.pathGradient != null)
            return getRadialGradientColor(fill, fillCalculationArea);

        return chart.gradientColor(getGradientStopColors(fill.getStops()));
    }

    private Integer getRadialGradientColor(GradientFill fill, Rectangle2D.Double area) {
        int[] gradiantColors = getGradientStopColors(fill.getStops());
        RelativeRect relativeRect = fill.pathGradient.fillToRect;

        RelativeRect.FocusRect focusRect = relativeRect.createFocus(chart.getHeight(), chart.getWidth());

        // The radius spans both focus offsets; for example left -50 and right 30 give a horizontal
        // radius of 80.
        int widthRadius = Math.abs(focusRect.left) + Math.abs(focusRect.right);
        int heightRadius = Math.abs(focusRect.top) + Math.abs(focusRect.bottom);
        // The center sits midway between the chart size and the focus center; a 400 px tall chart
        // with a focus center Y of 100 gives centerY 250.
        int centerY = (chart.getHeight() + focusRect.getCenterY()) / 2;
        int centerX = (chart.getWidth() + focusRect.getCenterX()) / 2;
        return chart.radialGradientColor2(centerX, centerY,
            widthRadius, heightRadius, gradiantColors);
    }

    private Integer getLinearGradientColor(GradientFill fill, Rectangle2D.Double area) {
        int[] gradiantColors = getGradientStopColors(fill.getStops());
        Point2D.Double angleVector = fill.linearGradient.getAngleVector();
        //Convert the unit vector for x,y to match our graphics object.
        angleVector.x *= area.getWidth();
        angleVector.y *= area.getHeight();
        OffsetLine angle = OffsetLine.fromPoint(angleVector);
        // The line is built from the origin, so it is shifted to the area's top-left corner before
        // its endpoints are rounded to whole pixels.
        angle = angle.translate(area.x, area.y);

        return chart.linearGradientColor2(
                angle.getRoundedX1(), angle.getRoundedY1(), angle.getRoundedX2(), angle.getRoundedY2(), gradiantColors);
    }

    private int[] getGradientStopColors(List <GradientFill.GradientStop> stops) {
        // ChartDirector expects a flat array of position and color pairs; two stops give four
        // entries: pos0, color0, pos1, color1.
        int[] gradiantColors = new int[stops.size() * 2];
        //Add color sets: position followed by color for each stop
        for (int i = 0; i < stops.size(); i++) {
            GradientFill.GradientStop stopOn = stops.get(i);
            gradiantColors[i * 2] = stopOn.getPosition();
            gradiantColors[i * 2 + 1] = stopOn.getColor().toArgb(theme);
        }
        return gradiantColors;
    }

    @Override
    protected Rectangle2D.Double getDefaultFillArea() {
        return driver.getChartBounds();
    }

    protected Integer getDefaultColor() {
        // Fixed default color value used when no fill is given; subclasses override this to change
        // it.
        return -16777216;
    }

    @Override
    protected Object createGradientColor(GradientFill fill, Rectangle2D.Double fillArea) {
        return getGradientColor(fill, fillArea);
    }

    @Override
    protected Object createPatternColor(PatternFill fill) {
        return getPatternColor(fill);
    }

    @Override
    protected Object createSolidColor(SolidFill fill) {
        return getSolidColor(fill);
    }

    @Override
    protected Object createDefaultColor() {
        return getDefaultColor();
    }

    /**
     * Fill factory that uses -65534 as its default color.
     */
    public static class AlternateFillFactory extends ChartFillFactory
    {
        public AlternateFillFactory(CDChartDriver driver, Theme theme) {
            super(driver, theme);
        }

        @Override
        protected Integer getDefaultColor() {
            return -65534;
        }

        @Override
        protected Object createGradientColor(GradientFill fill, Rectangle2D.Double fillArea) {
            return super.getGradientColor(fill, fillArea);
        }

        @Override
        protected Object createPatternColor(PatternFill fill) {
            return super.getPatternColor(fill);
        }

        @Override
        protected Object createSolidColor(SolidFill fill) {
            return super.getSolidColor(fill);
        }

        @Override
        protected Object createDefaultColor() {
            return getDefaultColor();
        }
    }

}
