/*
 * Reads layout back from a ChartDirector chart: the legend box bounds, axis tick positions and
 * label text, and the chart's layers. Every accessor past getBounds casts the chart to XYChart, so
 * it needs an XY chart; isXYChart tells whether that cast succeeds.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Box;
import ChartDirector.Layer;
import ChartDirector.XYChart;

import java.awt.geom.Rectangle2D;

public class ChartWrapper
{
    private BaseChart chart;

    public ChartWrapper(BaseChart baseChart)
    {
        this.chart = baseChart;
    }

    public java.awt.geom.Rectangle2D.Double getLegendBounds()
    {
        return getBounds(chart.getLegend());
    }

    public Rectangle2D.Double getBounds(Box box)
    {
        // Uses the box's top-left corner as the rectangle origin.
        return new Rectangle2D.Double(box.getLeftX(), box.getTopY(), box.getWidth(), box.getHeight());
    }

    public boolean isXYChart()
    {
        return (chart instanceof XYChart);
    }
    
    public double[] getXTicks()
    {
        return ((XYChart) chart).xAxis().getTicks();
    }
    
    public String getXLabel(double value)
    {
        return ((XYChart) chart).xAxis().getLabel(value);
    }
    
    public double[] getYTicks()
    {
        return ((XYChart) chart).yAxis().getTicks();
    }
    
    public String getYLabel(double value)
    {
        return ((XYChart) chart).yAxis().getLabel(value);
    }
    
    public Layer[] getLayers()
    {
        XYChart xyc = (XYChart) chart;
        // Copies the layers in the chart's own index order.
        Layer[] layers = new Layer[xyc.getLayerCount()];
        for (int i = 0; i < layers.length; i++)
            layers[i] = xyc.getLayer(i);
        return layers;
    }
}
