package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.LineLayer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.chartml.plot.ChartModel;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.format.TemplateParseException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Supports both LINE and SCATTER/BUBBLE chart types.
 */
public class SeriesChartBuilder extends ChartDriver {

    public static Log log = Log.getLogger(AreaGraphDriver.class);
    private static final int DEFAULT_LINE_WIDTH_PT = 3;

    private ChartDataSets.ScatterDataSet seriesData;
    private Axis valueAxis;
    private List<LineLayer> layers = new ArrayList<>();
    private List<double[]> yValueLists = new ArrayList<>();
    private List<double[]> xValueLists = new ArrayList<>();

    protected SeriesChartBuilder(ChartModel graph, XYChartDriver baseDriver) {
        super(graph, baseDriver);
    }

    @Override
    public void layout(int gdsIndex) {
        // Picks the graph data set at gdsIndex and wraps it so the base driver and render() share
        // the same scatter data; render() and reset() rely on layout() having run first.
        IGraphDataSet graphDataSet = baseDriver.getBaseDriver().getDataSet().graphs().get( gdsIndex);
        seriesData = new ChartDataSets.ScatterDataSet(graphDataSet);
        baseDriver.addDataSet(seriesData);
    }

    @Override
    public void render() throws TemplateParseException {
        XYChart xyChart = baseDriver.getChart();

        ChartElement chartml = baseDriver.getBaseDriver().getChartmlDoc();
        int dpi = baseDriver.getBaseDriver().getDpi();

        xyChart.xAxis().setLabelFormat("{value}"); // override default which would assign default format used in other charts

        // Only the literal "right" puts the series on the secondary y axis; any other value,
        // including null, uses the primary one.
        valueAxis = "right".equals(seriesData.getYAxisSide())
                ? xyChart.yAxis2() : xyChart.yAxis();

        valueAxis.setLabelFormat("{value}"); // override default which would assign default format used in other charts

        // bubble diameter stuff
        boolean hasBubbleSizes = seriesData.getBubbleSizes() != null;
        // Starts at 0, so if every bubble size is zero or negative it stays 0, and the size
        // fractions computed later divide by zero.
        double largeBblVal = 0;
        int[] indexByOrder = seriesData.getSeriesOrder();

        // The largest value is taken across all series so bubbles in different series are sized
        // against one shared reference.
        if (hasBubbleSizes) {
            // find the largest bubble value over all series
            for (int index = 0; index < indexByOrder.length; index++) {
                final double[] bblVals = (double[]) seriesData.getBubbleSizes().get( indexByOrder[index]);
                for (int i = 0; i < bblVals.length; i++)
                    if (largeBblVal < bblVals[i]) {
                        largeBblVal = bblVals[i];
                    }
            }
        }

        for (int index = 0; index < indexByOrder.length; index++) {
            int serInd = indexByOrder[index];
            // Converts the default width from points to pixels with integer math; at 96 dpi
            // 3*96/72 gives 4 px, and at 72 dpi it gives 3 px.
            final int defLineWidthPx = DEFAULT_LINE_WIDTH_PT *dpi /72;

            Boolean smoothProp = seriesData.getSmoothFlags().get( serInd);
            // A missing smooth flag counts as a straight line.
            boolean isSmoothLine = smoothProp == null ? false : smoothProp;

            LineLayer scatterLayer;
            if (isSmoothLine) {
                scatterLayer = xyChart.addSplineLayer();
                scatterLayer.setLineWidth( defLineWidthPx);
            } else {
                scatterLayer = xyChart.addLineLayer2();
                scatterLayer.setLineWidth( defLineWidthPx);
            }
            // layers, yValueLists and xValueLists get one entry per series in drawing order, and
            // reset() reads them back by the same position.
            layers.add( scatterLayer);

            final double[] yVals = (double[]) seriesData.getYValues().get( serInd);
            yValueLists.add( yVals);
            DataSet ds = scatterLayer.addDataSet( yVals);

            final double[] xVals = (double[]) seriesData.getXValues().get( serInd);
            xValueLists.add( xVals);
            scatterLayer.setXData( xVals);

            // defer series name to legend
            if (!chartml.isCustomLegend() || !chartml.getLegendEntries().contains( seriesData.getSeriesOrderAt( serInd)))
                ds.setDataName( seriesData.getSeriesTitles().get( serInd));

            final Integer oColor = (Integer) seriesData.getBorderColors().get( serInd);
            final int serColor;
            // The palette is indexed by the series' order value, not by its position in the lists,
            // so colors follow the series order.
            final int paletteColor = baseDriver.getDataPointFormat( seriesData.getSeriesOrderAt( serInd)).fillColor;
            if (oColor != null)
                serColor = oColor;
            else
                serColor = paletteColor;

            ds.setDataColor( serColor);

            int markerColor = serColor;
            // The fill color list may be shorter than the series count; when it is, the marker
            // takes the line color.
            final Integer oMarkerColor = seriesData.getFillColors().size() > serInd
                    ? (Integer) seriesData.getFillColors().get( serInd) : null;
            if (oMarkerColor != null)
                markerColor = oMarkerColor;

            applyMarker( chartml, serInd, ds, markerColor);

            // Lines are hidden when lineOn is explicitly false, or always for bubble charts; a
            // null lineOn leaves the line visible.
            if (seriesData.getLineOn().get( serInd) != null // must check explicitly false b/c null means show line
                    && !(Boolean) seriesData.getLineOn().get( serInd)
                    || hasBubbleSizes) { // case: bubble series with a line on flagged false
                // no lines to display
                ds.setLineWidth( 0);
            } else {

                // A null weight keeps the default width already set on the layer; a set weight
                // overrides it on this data set only.
                final Integer lnWtTwips = (Integer) seriesData.getLineWeights().get( serInd);
                if (lnWtTwips != null) { // if not null, change line weight
                    int lnWidthPx = lnWtTwips == null ? defLineWidthPx
                            : (int) ChartConstants.twipsToPixels( lnWtTwips, dpi);

                    if (lnWtTwips != null) {
                        ds.setLineWidth( (int) ChartConstants.twipsToPixels( lnWtTwips, dpi));
                    }
                } // else use default (ie: do nothing)

            }

            // Layers default to the primary y axis, so series placed on the right side have to be
            // moved to yAxis2 explicitly.
            if (valueAxis == xyChart.yAxis2())
                scatterLayer.setUseYAxis2();

            // apply size-mode and diameter scaling
            if (hasBubbleSizes) {
                // Sizes are scaled against the largest bubble over all series, which keeps them
                // comparable between series.
                final double[] cdBubbleSizes = computeBubbleDiameters( this.graph.getBubbleProps().getSizeRepresents(),
                        (double[]) seriesData.getBubbleSizes().get( serInd),
                        xyChart.getWidth(), xyChart.getHeight(), largeBblVal, graph.getBubbleProps().getBubbleScale());

                scatterLayer.setSymbolScale( cdBubbleSizes);
            }

        } // all series in series loop

        // Axis scales are set only when the data is valid; otherwise the chart keeps the automatic
        // scales it was given.
        if (seriesData.isValid()) {

            // Entries in the following block rely on getDatasets()
            ChartDataSets.ScatterRanges datasets = baseDriver.getPieDataSets();
            DebugException2.breakIf( datasets == null);

            // x axis scale
            if (chartml.getPlotArea().getPrimaryCategoryAxis().hasScaling()) {
                // we have data defining our scale. Use it
                double[] scaleX = AxisScale.computeScale( datasets.getMaxX(), datasets.getMinX());

                // computeScale returns {major step, lower limit, upper limit}; each part can be
                // replaced by an explicit axis setting.
                double lowerLimit = scaleX[1], upperLimit = scaleX[2], majorInc = scaleX[0], minorInc;

                if (chartml.getPlotArea().getPrimaryCategoryAxis().hasMin())
                    lowerLimit = chartml.getPlotArea().getPrimaryCategoryAxis().getMin();
                if (chartml.getPlotArea().getPrimaryCategoryAxis().hasMax())
                    upperLimit = chartml.getPlotArea().getPrimaryCategoryAxis().getMax();
                if (chartml.getPlotArea().getPrimaryCategoryAxis().hasMajorUnit())
                    majorInc = chartml.getPlotArea().getPrimaryCategoryAxis().getMajorUnit();

                // By default the minor step is one fifth of the major step, for example 5 minor
                // divisions for a major step of 10, unless a minor unit is set.
                minorInc = majorInc / 5;
                if (chartml.getPlotArea().getPrimaryCategoryAxis().hasMinorUnit())
                    minorInc = chartml.getPlotArea().getPrimaryCategoryAxis().getMinorUnit();
                xyChart.xAxis().setLinearScale( lowerLimit, upperLimit, majorInc, minorInc);
                // The scale actually applied is recorded in the layout info alongside the chart.
                baseDriver.getBaseDriver().getLayoutInfo().add(
                        new AxisScaleValues( new Double( lowerLimit), new Double( upperLimit), new Double( majorInc),
                                new Double( minorInc)));

            } else {
                double[] scaleX = AxisScale.computeScale( datasets.getMaxX(), datasets.getMinX());

                xyChart.xAxis().setLinearScale( scaleX[1], scaleX[2], scaleX[0], scaleX[0] / 5);
                baseDriver.getBaseDriver().getLayoutInfo().add(
                        new AxisScaleValues( new Double( scaleX[1]), new Double( scaleX[2]), new Double( scaleX[0]),
                                new Double( scaleX[0] / 5)));
            }

            // value axis scale
            if (chartml.getPlotArea().getPrimaryValueAxis().hasScaling()) {
                // we have data defining our scale. Use it
                double[] scaleY = AxisScale.computeScale( datasets.getMaxY( seriesData.getYAxisSide()),
                        datasets.getMinY( seriesData.getYAxisSide()));

                // Same order as for x: index 0 is the major step, 1 the lower limit and 2 the
                // upper limit, each open to override.
                double lowerLimit = scaleY[1], upperLimit = scaleY[2], majorInc = scaleY[0], minorInc;

                if (chartml.getPlotArea().getPrimaryValueAxis().hasMin())
                    lowerLimit = chartml.getPlotArea().getPrimaryValueAxis().getMin();
                if (chartml.getPlotArea().getPrimaryValueAxis().hasMax())
                    upperLimit = chartml.getPlotArea().getPrimaryValueAxis().getMax();
                if (chartml.getPlotArea().getPrimaryValueAxis().hasMajorUnit())
                    majorInc = chartml.getPlotArea().getPrimaryValueAxis().getMajorUnit();

                minorInc = majorInc / 5;
                if (chartml.getPlotArea().getPrimaryValueAxis().hasMinorUnit())
                    minorInc = chartml.getPlotArea().getPrimaryValueAxis().getMinorUnit();
                valueAxis.setLinearScale( lowerLimit, upperLimit, majorInc, minorInc);
                baseDriver.getBaseDriver().getLayoutInfo().add(
                        new AxisScaleValues( new Double( lowerLimit), new Double( upperLimit), new Double( majorInc),
                                new Double( minorInc)));

            } else {
                double[] scaleY = AxisScale.computeScale( datasets.getMaxY( seriesData.getYAxisSide()),
                        datasets.getMinY( seriesData.getYAxisSide()));
                valueAxis.setLinearScale( scaleY[1], scaleY[2], scaleY[0], scaleY[0] / 5);
                baseDriver.getBaseDriver().getLayoutInfo().add(
                        new AxisScaleValues( new Double( scaleY[1]), new Double( scaleY[2]), new Double( scaleY[0]),
                                new Double( scaleY[0] / 5)));
            }
        }
    }

    /**
     * Convert from OOXML bubble dimension to ChartDirector bubble diameter (in pixels). Supports area- and width- based
     * bubbles with scaling. Only sizes charts in pixel units.
     * @param sizeMode ScaleMode enum
     * @param dstBubbleSizes bubble sizes, relative to largeBblVal
     * @param chartWidthPx Chart width, in pixels
     * @param chartHeightPx Chart height, in pixels
     * @param largeBblVal the largest bubble size
     * @param bubbleScale bubble scale, in percent
     * @return double array of corrected bubble sizes, as diameters
     */
    private static double[] computeBubbleDiameters(String sizeMode, double[] dstBubbleSizes, double chartWidthPx, double chartHeightPx, double largeBblVal,
                                                   int bubbleScale) {

        // Sizing from the shorter side keeps bubbles inside the chart whatever its aspect ratio.
        double shorterPx = Math.min( chartWidthPx, chartHeightPx);

        // the radius is 11% of the shorterPx
        final double largeBblRadPx = shorterPx *.11;
        // compute the large bubble area, for future reference
        final double largeBblAreaPx = Math.PI *Math.pow( largeBblRadPx, 2);

        double[] cdBblDiam = new double[ dstBubbleSizes.length];
        for (int i=0; i<dstBubbleSizes.length; i++) {

            // A negative value gives a negative fraction, and a largeBblVal of 0 gives an infinite
            // or NaN result.
            final double bblFrac = dstBubbleSizes[i] /largeBblVal;

            // In width mode the diameter grows in a straight line with the value: a value half the
            // largest gives half the diameter.
            if ("w".equals( sizeMode)) {

                // interpret 'bblFrac' as a FRACTION of the LARGE bubble's width
                final double bblRadPx = largeBblRadPx *bblFrac;
                // ChartDirector expects bubble diameter, regardless of ScaleMode
                cdBblDiam[i] = (2 *bblRadPx) *(bubbleScale /100.0); // report 2 *radius

            } else {

                // Any mode other than "w", including null, is handled as area mode; only values
                // other than "area" are logged.
                if (!"area".equals( sizeMode))
                    log.warn("Unidentified scale mode for bubbles - treating as area."+ sizeMode);
                // default behavior: area-based scaling

                // interpret 'bblFrac' as a FRACTION of the LARGE bubble's area (in pixels)
                final double bblAreaPx = largeBblAreaPx *bblFrac;
                //   solve for radius
                // Ab=pi*r^2 -> r=sqrt(Ab/pi)
                final double bblRadPx = Math.sqrt( bblAreaPx /Math.PI);

                // ChartDirector expects bubble diameter
                cdBblDiam[i] = (2 *bblRadPx) *(bubbleScale /100.0); // report 2 * radius
            }
        }

        return cdBblDiam;
    }

    @Override
    public void update() {
        // nothing required here
    }

    @Override
    public void reset() {
        XYChart xyChart = baseDriver.getChart();
        ChartElement chartml = baseDriver.getBaseDriver().getChartmlDoc();
        int dpi = baseDriver.getBaseDriver().getDpi();
        // ensure points and text scalable with DPI
        double dpiScaleFactor = dpi /96.0;


        // Handle data labels
        TextBox measurer = xyChart.addText( -9999, -9999, "");
        for (int serInd = 0; serInd < seriesData.getSeriesCount(); serInd++) {
            final SeriesDataLabels dlblProps;
            // A per-series label override applies only where one exists at that index; the
            // remaining series use the chart-wide label settings.
            if (this.graph.getDataLabelOverrides().size() > serInd)
                dlblProps = this.graph.getDataLabelOverrides().get(serInd);
            else
                dlblProps = this.graph.getDataLabels();

            // render() stores layers in drawing order, so the series index is mapped to its
            // drawing position first.
            int layerInd = ArrayUtils.indexOf(seriesData.getSeriesOrder(), serInd);
            LineLayer scatterLayer = layers.get(layerInd);

            int dsInd = 0;
            DataSet cdDataSet = scatterLayer.getDataSet(dsInd);
            final double[] pts = yValueLists.get(layerInd);
            for (int ptInd = 0; ptInd < pts.length; ptInd++) {

                // don't bother with 'no plot' obj's
                if (cdDataSet.getValue(ptInd) != Chart.NoValue) {

                    DataLabelPlacer.buildDataLabel(
                            this.graph, valueAxis, scatterLayer, xyChart, dsInd, ptInd,
                            pts[ptInd],
                            seriesData.getSeriesTitle(serInd),
                            xValueLists.get(layerInd)[ptInd],
                            chartml.getPlotArea(),
                            dlblProps == null ? null : dlblProps
                                    .getLabelOverride(findXIndex(xValueLists.get(layerInd)[ptInd])), null,
                            dpiScaleFactor,
                            false,
                            measurer, baseDriver.getBaseDriver());
                }
            }
        }
    }

    /**
     * Finds the position of an x value among the sorted x values of all series.
     * @param xVal the x value to look up
     * @return the binary search result for xVal in the sorted x values
     */
    public int findXIndex(double xVal) {
        // Collects the x values of all series into one array, so a value shared by several series
        // appears more than once.
        double[] allXVals = new double[0];
        for (double[] vals : xValueLists) {
            allXVals = ArrayUtils.addAll( allXVals, vals);
        }
        // Sorting is needed for binarySearch. When xVal is missing the result is -(insertion
        // point)-1, and when it is duplicated any of the matching positions may be returned.
        java.util.Arrays.sort(allXVals);
        return java.util.Arrays.binarySearch( allXVals, xVal);
    }
}
