package net.evsavo.chart;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import net.evsavo.chart.chartdirector.ChartConstants;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.Legend;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * Base for measuring chart parts and placing the plot area inside the chart.
 */
public abstract class ChartLayout {

    protected ChartElement chart;


    public ChartLayout(ChartElement chartml) {
        this.chart =chartml;
    }

    public abstract Dimension measureText(TextProperties props, String value);

    public abstract Dimension measureLegend(Legend legend) ;

    public abstract Dimension measureTextWithLimit(TextProperties props, String value, int maxWidth);

    public Margins computeMargins()
    {
        // These calls discard their results and do not affect the margins.
        chart.getPlotArea().getLeft();
        chart.getPlotArea().getTop();
        chart.getPlotArea().getRight();
        chart.getPlotArea().getBottom();

        Margins margins = new Margins();
        Dimension legendSize = measureLegend(chart.getLegend());
        // only a legend that is shown and not drawn over the plot takes space
        if(chart.hasLegend() && !chart.getLegend().isOverlay()){

            String legendPos =chart.getLegend().getPosition();
            if ("r".equals(legendPos)) {
                margins.right += legendSize.getWidth();
            } else if ("l".equals(legendPos)) {
                // A left legend also gets a gap of 7/48 inch, converted at 300 dpi: 0.1458 x 300,
                // about 43 pixels.
                margins.left += legendSize.getWidth() + (int)ChartConstants.inchesToPixels(7.0/48.0, 300);
            } else if ("t".equals(legendPos)) {
                margins.top += legendSize.getHeight();
            } else if ("b".equals(legendPos)) {
                margins.bottom += legendSize.getHeight();
            }
        }

        return margins;
    }


    /**
     * The starting height is half the chart height, so a 1000x800 chart with no legend yields a
     * 1000x400 rectangle.
     */
    public Rectangle2D.Double  getPlotRectangle(Dimension chartSize) {
        java.awt.geom.Rectangle2D.Double rect = new java.awt.geom.Rectangle2D.Double(0, 0, chartSize.getWidth(), chartSize.getHeight()/2);
       Margins margins = computeMargins();
        // Margins can exceed the size, giving a negative width or height; nothing here clamps it.
        rect.width = rect.width - margins.left - margins.right;
        rect.height = rect.height - margins.bottom - margins.top;
        return rect;
    }


    public static class Margins {

        public double left = 0;
        public double right =0;
        public double top =0;
        public double bottom = 0;


        public Margins()
        {
             this.left = 0;
             this.right =0;
             this.top =0;
             this.bottom = 0;
        }

        /**
         * The argument order is right, left, top, bottom, not the field order.
         */
        public Margins(int right, int left, int top, int bottom)
        {
            this.right = right;
            this.left = left;
            this.top = top;
            this.bottom = bottom;
        }

        /**
         * Returns a new instance; neither operand is changed.
         */
        public Margins combine(Margins margins)
        {
            Margins combined =new Margins();

            combined.left = left+margins.left;
            combined.right = right+margins.right;
            combined.top = top+margins.top;
            combined.bottom = bottom+margins.bottom;

            return combined;
        }


    }
}
