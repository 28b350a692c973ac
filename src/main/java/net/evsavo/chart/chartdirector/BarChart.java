/*
 * Builds the bar or column layers for one graph of a ChartDirector XYChart and keeps enough state
 * to finish them after the chart layout is known. layout wraps the selected graph data set and
 * registers it with the shared XYChartDriver. render then either draws a single palette-colored
 * bar layer, when each bar has its own color, or splits every series into color sets, one bar
 * layer per color set. render also sets the category labels, the value-axis scale, date axes, the
 * orientation swap and the legend order. reset runs after render and sets the bar gaps, aligns the
 * error bars, places the data labels and applies the area fills.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.ArrayMath;
import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.chartml.AxesRange;
import net.evsavo.chart.chartml.plot.ChartModel;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.util.datetime.EvsavoDateTime;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Generate an X/Y axis bar (or column) based chart.
 */
public class BarChart extends ChartDriver {

    private static final Log log = Log.getLogger(BarChart.class);

    /**
     * Category data set that layout builds for this graph; render, addSeries and reset all read
     * it, so layout must run first.
     */
    private ChartDataSets.CategoryDataSet graphSeries;
    /**
     * True only when the graph varies colors and the whole stack holds exactly one data set; this
     * picks between the palette path and the color-set path in render and reset.
     */
    private boolean perPointColors;
    private Axis valueAxis;
    /**
     * Values of the first series with nulls turned into zero; set only on the per-point color
     * path, where reset also labels from it.
     */
    private double[] scaledValues;
    /**
     * Set only on the color-set path; its series and color sets decide the bar layer and data set
     * index of each point.
     */
    private SeriesLayout seriesLayout;
    /**
     * List owned by baseDriver and shared with other graphs that use the same x axis, so index 0
     * may be a layer created by an earlier graph.
     */
    private ArrayList<BarLayer> barLayers;
    /**
     * Each entry pairs a whisker layer with the bar layer and data set it must sit on; reset
     * aligns them once the bar gaps are final.
     */
    private ArrayList errorBars = new ArrayList();

    /**
     * Mode passed to addBarLayer2: render maps "clustered" to 3, "stacked" to 1 and
     * "percentStacked" to 4.
     */
    private int barMode;
    /**
     * render sets at most one of these three, chosen by the column count; reset's XValues reads
     * them in the order dates, numbers, labels.
     */
    private String[] categoryLabels = null;
    private EvsavoDateTime[] dateValues = null;
    private double[] numericValues = null;
    private XYChart chart;
    /**
     * One entry per color set of each series added by addSeries; applyBarFills recolors them at
     * the end of reset.
     */
    private ArrayList<RenderedBar> renderedBars = new ArrayList<RenderedBar>();

    public BarChart(ChartModel graph, XYChartDriver baseDriver) {
        super(graph, baseDriver);
    }

    /**
     * Compares the graph data set's minimum with zero; needs layout to have run.
     */
    public boolean isNegative(){
        return this.graphSeries.getMinValue() < 0.0;
    }

    @Override
    public void layout(int gdsIndex) {
        // Valid indexes run from 0 to the number of graphs minus one, so with two graphs index 2
        // is reported here before the lookup below.
        if (gdsIndex < 0 || gdsIndex > baseDriver.getBaseDriver().getDataSet().graphs().size() - 1) {
            DebugException2.breakIfDebug();
            log.fatal("gdsIndex out of bounds. gdsIndex: " + gdsIndex + " GDS.length: " + baseDriver.getBaseDriver().getDataSet().graphs().size());
        }
        IGraphDataSet graphDataSet = baseDriver.getBaseDriver().getDataSet().graphs().get(gdsIndex);
        // Registering the wrapper lets baseDriver.getDataSets combine the ranges of every graph in
        // the stack; render reads that combined set.
        graphSeries = new ChartDataSets.CategoryDataSet(graphDataSet);
        baseDriver.addDataSet(graphSeries);
    }

    @Override
    public void render() throws TemplateParseException {
        chart = baseDriver.getChart();

        ChartElement chartml = this.baseDriver.getBaseDriver().getChartmlDoc();
        int dpi = baseDriver.getBaseDriver().getDpi();

        // Scale relative to 96 DPI, for example 192 dpi gives 2.0; here it is only used for the
        // error bars on the per-point path.
        double dpiScaleFactor = ((double) dpi) / 96.0;
        chart.setClipping();

        barMode = 3;                                    // clustered
        // Any other grouping string keeps the clustered mode set above.
        String groupMode = graph.getBarProps().getGrouping();
        if ("clustered".equals(groupMode))
            barMode = 3;
        else if ("stacked".equals(groupMode))
            barMode = 1;
        else if ("percentStacked".equals(groupMode)) {
            barMode = 4;
            // Tells the driver the values are shown as percentages, which also selects the fixed 0
            // to 100 axis further down.
            baseDriver.setPercentStacked(true);
        }

        ChartDataSets.BarRanges datasets;
        try {
            // getDataSets holds the combined ranges of all graphs in the stack, so a stack that
            // mixes bar graphs with other graph types fails this cast.
            datasets = (ChartDataSets.BarRanges)baseDriver.getDataSets();
        } catch (ClassCastException ex) {
            // A graph stack mixing bar and scatter graphs has no bar data sets; report that in a clearer way.
            throw new ClassCastException("Combo Graphs containing Scatter and Bar are not supported in PDF output");
        }

        // The palette colors bars one by one, which only makes sense when there is a single
        // series.
        perPointColors = graph.isVaryColors() && datasets.getDatasetCount() == 1;

        // A "right" y axis side puts the values on the secondary y axis. The "{value}" format
        // shows the raw number without any extra formatting.
        valueAxis = "right".equals(graphSeries.getYAxisSide()) ? chart.yAxis2() : chart.yAxis();
        valueAxis.setLabelFormat("{value}");

        // A "top" x axis side also makes addBarLayers use the driver's reversed bar-layer list
        // instead of the primary one.
        boolean isSecondaryX = "top".equals(graphSeries.getXAxisSide());
        Axis xAxis = isSecondaryX ? chart.xAxis2() : chart.xAxis();

        Double yMin = null;
        Double yMax = null;

        if(graphSeries.getCategories().size() > 0) {
            // Determine the Y scaling. Clustered bars use the value range of the data sets, stacked bars use
            // the stacked maximum.
            if (barMode == 3) {
                // yMin and yMax stay null for percent stacking and for empty categories, and a
                // null yMin skips the computed scale block below.
                yMin = datasets.getMinValue(graphSeries.getYAxisSide());
                yMax = datasets.getMaxValue(graphSeries.getYAxisSide());
            } else if (barMode == 1) {
                yMin = datasets.getMinValue(graphSeries.getYAxisSide());
                // For stacked bars the top of the range is the largest stacked total, not the
                // largest single value.
                yMax = datasets.getMaxStack(graphSeries.getYAxisSide());
            }
        }

        if (perPointColors) {
            // if we have perPointColors, we have to do everything from scratch.
            ArrayList<Integer> palette = new ArrayList<Integer>();
            // The palette is filled only for 1 to 30 categories; otherwise it starts empty and
            // only the value colors below fill it.
            int numBars = graphSeries.getCategories().size();
            // the palette is only built for 1 to 30 bars
            if (numBars <= 30 && numBars > 0) {

                // Scans every graph of the stack, not just this one.
                List<IGraphDataSet> gds = baseDriver.getBaseDriver().getDataSet().graphs();

                for (int gInd = 0; gInd < gds.size(); gInd++)
                {
                    IGraphDataSet graphDataSet = gds.get(gInd);
                    ColumnMetaData[] metaData = graphDataSet.getColumnMetaData();
                    // only data sets with exactly three columns supply point colors
                    if (metaData.length != 3)
                        continue;

                    // Each plot point adds one palette entry in order: its own color, or one
                    // picked by its index among the series' points.
                    for (Iterator serIt = graphDataSet.getSeries().iterator(); serIt.hasNext(); )
                    {
                        IChartSeries chartSeries = (IChartSeries) serIt.next();
                        IChartPlotPoint[] plotPointArray = chartSeries.getPlotPoints();
                        for (int ptInd = 0; ptInd < plotPointArray.length; ptInd++)
                        {
                            IChartPlotPoint plotPoint = plotPointArray[ptInd];
                            Integer color = plotPoint.getColor();
                            if (color != null) {
                                palette.add(plotPoint.getColor());
                            } else {
                                palette.add(baseDriver.createChartWrapper().pickColor(ptInd, plotPointArray.length));
                            }
                        }
                    }
                }
            }

            // One legend key per category, because each bar has its own color in this mode.
            if (baseDriver.getBaseDriver().hasLegend()) {
                ArrayList categories = graphSeries.getCategories();
                for (int i1 = 0; i1 < categories.size(); i1++) {
                    int keyColor = -1;
                    // A category with no palette entry gets -1 as its key color.
                    if (i1 < numBars && i1 < palette.size()) {
                        keyColor = palette.get(i1);
                    }
                    chart.getLegend().addKey(categories.get(i1).toString(), keyColor);
                }
            }

            // Only the first series is drawn in this mode; the cast assumes the values list holds
            // ColoredValue arrays.
            ChartDataSets.ColoredValue[] valsWC = (ChartDataSets.ColoredValue[]) graphSeries.getValues().get(0);
            Double[] values = new Double[valsWC.length];
            for (int i1 = 0; i1 < valsWC.length; i1++) {
                values[i1] = valsWC[i1] == null ? null : valsWC[i1].value;
            }

            // Null points become zero-height bars, so the value array keeps one entry per
            // category.
            ChartConstants.fillNullsWithZero(values);
            scaledValues = ChartConstants.unboxAll(values);

            // Value colors override the palette slot at the same index. For example, with a
            // palette [a, b] and three values, where value 1 has color c and value 2 has none, the
            // result is [a, c, -1].
            for (int i1 = 0; i1 < valsWC.length; i1++) {
                if (valsWC[i1] != null && valsWC[i1].color != null) {
                    // color it
                    if (i1 == palette.size()) {
                        palette.add(valsWC[i1].color);
                    } else {
                        palette.remove(i1);
                        palette.add(i1, valsWC[i1].color);
                    }
                } else if (i1 == palette.size()) {
                    // keep at least as many palette entries as there are values
                    palette.add(-1);
                }
            }

            // Unboxes the palette for addBarLayer3, which colors bar i with entry i.
            int[] arrPalette = new int[palette.size()];
            for (int i1 = 0; i1 < arrPalette.length; i1++) {
                arrPalette[i1] = palette.get(i1);
            }

            BarLayer barLayer = chart.addBarLayer3(scaledValues, arrPalette);
            barLayer.setBorderColor(0xFF000000);
            barLayer.setMinLabelSize(0);

            // Registered under the graph's lowest series order; barLayers then points at the
            // driver's full list, and reset reads index 0.
            baseDriver.addBarLayer(graphSeries.getMinOrder(), barLayer);
            barLayers = baseDriver.getBarLayers();

            // Whiskers run from value minus the down error to value plus the up error on data set
            // 0 of the single layer.
            if (graphSeries.hasErrorArrays())
                addErrorBars(chart, graphSeries.getMinOrder(), dpiScaleFactor, scaledValues, barLayer, 0, ChartConstants.unboxAll(graphSeries.getErrorUpArray()), ChartConstants.unboxAll(graphSeries.getErrorDownArray()));
        } else {
            // Gaps must be filled before the layout is built so that every color set gets the
            // NoValue slots for the inserted dates.
            addMissingDates();
            seriesLayout = SeriesLayout.build(chartml, graphSeries, baseDriver, graph, chartml.getPlotArea());

            // Creates one bar layer per color set, unless an earlier graph already created the
            // shared layers.
            addBarLayers(chart, graphSeries.getMinOrder(), xAxis, seriesLayout.getColorSetCount());

            ArrayList<LegendKey> legendKeys = new ArrayList<LegendKey>();

            // Horizontal bars add the series in reverse order; reset uses the mirrored data set
            // index to find the same data set again.
            if (graph.getBarProps().isBar()) {
                for (int serInd = seriesLayout.getSeriesCount()-1; serInd >= 0; serInd--) {
                    addSeries(chartml, legendKeys, serInd);
                }
            } else {
                for (int serInd = 0; serInd < seriesLayout.getSeriesCount(); serInd++) {
                    addSeries(chartml, legendKeys, serInd);
                }
            }

            // Legend keys are added only after all series, in the order the series were added.
            for(LegendKey keyOn : legendKeys) {
                chart.getLegend().addKey(keyOn.title, keyOn.color);
            }
        }

        ArrayList xVals = graphSeries.getCategories();

        if (graphSeries.getCategories().size() > 0) {
            // The driver receives the number of categories as its series count.
            baseDriver.setSeriesCount(xVals.size());

            // The column count picks the kind of x value: 0 and 2 give text labels, 1 numbers, and
            // 3 dates.
            switch (graphSeries.getColumnCount()) {
                case 0:
                case 2:
                    try {
                        // toArray with a String array throws ArrayStoreException when any category
                        // is not a String, so the fallback below converts each one with toString
                        // and keeps nulls.
                        categoryLabels = (String[]) xVals.toArray(new String[xVals.size()]);
                    } catch (ArrayStoreException ex) {
                        if (log.isDebugEnabled())
                            log.debug("Treating non-string data as string data in chart.");
                        categoryLabels = new String[xVals.size()];
                        for (int i = 0; i < xVals.size(); i++) {
                            Object xVal = xVals.get(i);
                            categoryLabels[i] = xVal == null ? null : xVal.toString();
                        }
                    }

                    xAxis.setLabels(categoryLabels);
                    break;

                case 1:
                    numericValues = new double[xVals.size()];
                    for (int i1 = 0; i1 < numericValues.length; i1++)
                        numericValues[i1] = ((Number) (EvsavoWrapper.unbox(xVals.get(i1)))).doubleValue();

                    xAxis.setLabels2(numericValues);
                    break;

                case 3:
                    // Date parsing and labeling are handled together with the first bar layer of
                    // the list.
                    dateValues = parseXDates(this, chart, barLayers.get(0), chartml, xVals);
                    break;

                default:
                    throw new RuntimeException("Invalid column type.");
            }
        }

        // "bar" means horizontal bars; the axes are swapped further down, after all the values are
        // placed.
        boolean isBarOrientation = "bar".equals(graph.getBarProps().getBarDirection());

        if (yMin != null && barMode != 4) {
            // Chartml axes are picked by orientation and side: first or second for horizontal
            // bars, third or fourth for columns, and the left side before the right.
            ChartAxis valAx = isBarOrientation  ?
                    (valueAxis == chart.yAxis() ? chartml.getPlotArea().getFirstAxis() : chartml.getPlotArea().getSecondAxis()) :
                    (valueAxis == chart.yAxis() ? chartml.getPlotArea().getThirdAxis() : chartml.getPlotArea().getFourthAxis());

            double[] scale;
            if (!valAx.hasScaling()) {
                // computeScale returns the major step, the minimum and the maximum in slots 0, 1
                // and 2; the minor step is a fifth of the major, for example 20 and 4.
                scale = AxisScale.computeScale(yMax, yMin);
                valueAxis.setLinearScale(scale[1], scale[2], scale[0], scale[0] / 5);
            } else {
                scale = AxisScale.computeScale(yMax, yMin);

                // Limits set by the user replace the computed ones, and the scale is recomputed
                // from them so the step suits the new range.
                double lowerLimit = scale[1];
                if (valAx.hasMin())
                    lowerLimit = valAx.getMin();


                double upperLimit = scale[2];
                if (valAx.hasMax())
                    upperLimit = valAx.getMax();

                // we have to recalculate it with the new Min and Max
                scale = AxisScale.computeScale(upperLimit, lowerLimit);

                // A user major unit wins; otherwise the step comes from the recomputed scale.
                double majorInc = scale[0];
                if (valAx.hasMajorUnit())
                    majorInc = valAx.getMajorUnit();


                double minorInc = majorInc / 5;
                if (valAx.hasMinorUnit())
                    minorInc = valAx.getMinorUnit();

                // This call uses the user units when they are given, but the layout info below
                // records the values of the scale array.
                valueAxis.setLinearScale(lowerLimit, upperLimit, majorInc, minorInc);
            }

            // reset the axis range
            Double nan = Double.NaN;
            // A NaN entry is added first to reset the range, then the computed range; the recorded
            // minor unit is always a fifth of scale[0].
            this.baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(nan, nan, nan, nan));

            // then set the computed axis range
            Double axMin = scale[1];
            Double axMax = scale[2];
            Double majorUnit = scale[0];
            Double minorUnit = scale[0] / 5.0;
            this.baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(axMin, axMax, majorUnit, minorUnit));
        } else if (barMode == 4) {
            // Percent stacking always uses 0 to 100 with a step of 10, whatever the data and the
            // axis settings.
            valueAxis.setLinearScale(0, 100, 10);

            // reset the axis range
            Double nan = Double.NaN;
            this.baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(nan, nan, nan, nan));

            // then set the fixed percentage range
            Double axMin = 0.0;
            Double axMax = 100.0;
            Double majorUnit = 10.0;
            Double minorUnit = 0.0;
            this.baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(axMin, axMax, majorUnit, minorUnit));
        }

        // Checks the combined data sets of the stack. The category axis is the third chartml axis
        // for horizontal bars and the first for columns.
        if (datasets.hasDateCategories()) {
            ChartAxis indAx = isBarOrientation ? chartml.getPlotArea().getThirdAxis() : chartml.getPlotArea().getFirstAxis();
            EvsavoDateTime[] dates = new EvsavoDateTime[xVals.size()];
            for (int i = 0; i < xVals.size(); i++) {
                dates[i] = EvsavoDateTime.parse(EvsavoWrapper.unbox(xVals.get(i)));
            }
            setDateAxis(chart, indAx, dates);
        }

        // In a bar charts (where the bars are drawn horizontally, not vertically)
        // we swap the x and y axis.
        if (isBarOrientation) {
            // swapXY runs after all axis setup, so the x and y calls above still mean category and
            // value.
            chart.swapXY();
            // With "between" crossing, the category ticks move half a category so that the axis
            // crosses between the bars.
            if ("between".equals(chartml.getPlotArea().getFirstAxis().getCrossBetween())) {
                // shift the ticks so the axis crosses between the categories
                valueAxis.setTickOffset(0);
                xAxis.setTickOffset(0.5);
            }
        }

        // A missing legend or position counts as vertical; the positions "r", "tr" and "l" are
        // vertical, and an overridden legend is vertical when its box is taller than it is wide.
        boolean isVerticalLegend = true;
        if (chartml.getLegend() != null && chartml.getLegend().getPosition() != null) {
            String lPos = chartml.getLegend().getPosition();
            isVerticalLegend = "r".equals(lPos) || "tr".equals(lPos) || "l".equals(lPos);
            if ("OVERRIDDEN".equals(lPos)) {
                Dimension sizewh = chartml.getLegend().getLayoutOverrides().getDimensionsForShapeSize(chart.getWidth(), chart.getHeight());
                isVerticalLegend = sizewh.getHeight() > sizewh.width;
            }
        }
        // Only stacked and percent-stacked charts with a vertical legend reverse the legend.
        boolean isReverseLegend = (barMode == 1 || barMode == 4) && isVerticalLegend;

        if (baseDriver.getBaseDriver().hasLegend() && isReverseLegend) {
            chart.getLegend().setReverse();
        }
    }

    /**
     * Adds one series: color set csi becomes a new data set on bar layer csi, so every layer gets
     * exactly one data set per series.
     */
    private void addSeries(ChartElement chartml, ArrayList<LegendKey> legendKeys, int seriesIndex) {
        ColorSetSeries ser = seriesLayout.getSeries(seriesIndex);
        BarLayer firstBarLayer = null;

        for(int csi = 0; csi < ser.getColorSetCount(); csi++) {
            ColorSet colorSet = ser.getColorSet(csi);

            // The first layer carries the series border and legend settings, and it is also the
            // layer the error bars attach to.
            if (csi == 0)
                firstBarLayer = barLayers.get(0);

            BarLayer layerOn = barLayers.get(csi);
            // The new data set's index equals the number of series already added to this layer,
            // which is what the dsInd calculation in reset depends on.
            DataSet cdDataSet = layerOn.addDataSet(colorSet.getValues());

            XYChartDriver.DataPointFormat format = colorSet.formatting;
            // Keeps the data set, its format and its layer so that applyFill can later work out
            // the bar top and recolor it.
            RenderedBar renderedBar = new RenderedBar(cdDataSet, format, layerOn);
            renderedBar.values = ArrayUtils.toObject(colorSet.getValues());
            renderedBars.add(renderedBar);

            // A right-side value axis needs each data set moved onto the secondary y axis
            // explicitly.
            if (valueAxis == chart.yAxis2())
                cdDataSet.setUseYAxis2();

            // A series whose legend entry is deleted gets no data name and no legend key.
            if (!chartml.hasLegend() || !chartml.getLegend().isEntryDeleted(graphSeries.getSeriesOrderAt(seriesIndex)))
                cdDataSet.setDataName(ser.getTitle());
            // Uses the format's borderColor as the data color; applyBarFills may replace it later
            // when the format has a fill.
            cdDataSet.setDataColor(colorSet.formatting.borderColor, format.textColor);

            // Runs once per color set, so the format of the last color set sets the first layer's
            // border.
            firstBarLayer.setBorderColor(format.textColor, Chart.flatBorder(format.shadowColor));

            if (!chartml.hasLegend() || !chartml.getLegend().isEntryDeleted(graphSeries.getSeriesOrderAt(seriesIndex)))
                legendKeys.add(new LegendKey(format.fillColor, ser.getTitle()));

            firstBarLayer.setLegend(2);
        }

        if (graphSeries.hasErrorArrays() && firstBarLayer != null) {
            // The series' data set on the first layer is the last one added; max keeps the index
            // at 0 for an empty layer.
            int dataset = Math.max(firstBarLayer.getDataSetCount() - 1, 0);
            double dpiScaleFactor = baseDriver.getBaseDriver().getScale();
            // Stacked bars use the stacked totals so the whiskers sit on top of the stacked bar
            // rather than at the bare value.
            if (graph.getBarProps().getGrouping().equals("stacked")) {
                addErrorBars(chart, graphSeries.getMinOrder(), dpiScaleFactor, graphSeries.getStackedSeriesValues(seriesIndex), firstBarLayer, dataset, ChartConstants.unboxAll(graphSeries.getErrorUps(seriesIndex)), ChartConstants.unboxAll(graphSeries.getErrorDowns(seriesIndex)));
            } else {
                addErrorBars(chart, graphSeries.getMinOrder(), dpiScaleFactor, graphSeries.getSeriesValues(seriesIndex), firstBarLayer, dataset, ChartConstants.unboxAll(graphSeries.getErrorUps(seriesIndex)), ChartConstants.unboxAll(graphSeries.getErrorDowns(seriesIndex)));
            }
        }
    }

    private void addErrorBars(XYChart xyChart, int order, double dpiScaleFactor, double[] arrValues, BarLayer barLayer, int dataSet, double[] errUps, double[] errDowns) {
        // The whisker top is value plus the up error and the bottom is value minus the down error,
        // for example 10 with errors 2 and 3 gives 12 and 7.
        BoxWhiskerLayer errorLayer = xyChart.addBoxWhiskerLayer(null, null, new ArrayMath(arrValues).add(errUps).result(), new ArrayMath(arrValues).sub(errDowns).result(), null, 0xff000000, 0);
        errorBars.add(new ErrorBar(errorLayer, barLayer, dataSet));

        // The layer is registered half an order below the bar layer's order.
        baseDriver.addLayer( (float)((double) order - (double).5f), errorLayer );
        // The line is 15 twips wide, converted to pixels by the driver.
        errorLayer.setLineWidth(baseDriver.twipsToPixels(15));
    }

    /**
     * Layers are created only when the shared list for this x axis is still empty, so the first
     * graph to render fixes the layer count; later graphs reuse those layers.
     */
    private void addBarLayers(XYChart xyChart, int order, Axis xAxis, int numColorSet) {
        if (xAxis == xyChart.xAxis()) {
            if (this.baseDriver.getBarLayers().size() < 1) {
                for (int i = 0; i < numColorSet; i++) {
                    BarLayer layer = xyChart.addBarLayer2(barMode);
                    layer.setMinLabelSize(0);
                    layer.setBorderColor(0xFF000000);
                    this.baseDriver.addBarLayer(order, layer);
                }
            }
            barLayers = this.baseDriver.getBarLayers();
        } else {
            if (this.baseDriver.getReversedBarLayers().size() < 1) {
                for (int i = 0; i < numColorSet; i++) {
                    BarLayer layer = xyChart.addBarLayer2(barMode);
                    layer.setMinLabelSize(0);
                    layer.setBorderColor(0xFF000000);
                    this.baseDriver.addReversedBarLayer(order, layer);
                }
            }
            barLayers = this.baseDriver.getReversedBarLayers();
        }
    }

    /**
     * Inserts an empty value for each missing date step so that the bars of every series line up
     * with an evenly spaced date axis; it returns early unless the categories are dates.
     */
    private void addMissingDates() {
        if (!baseDriver.datasets.hasDateCategories())
            return;

        ChartDataSets.BarRanges dataSetCollection = (ChartDataSets.BarRanges)baseDriver.datasets;

        ArrayList xVals = dataSetCollection.getLeftCategories();
        // Only categories already parsed as EvsavoDateTime values are filled in.
        if (xVals.size() == 0 || !(xVals.get(0) instanceof EvsavoDateTime))
            return;

        // The step comes from the bottom axis settings and the categories, for example one day.
        TemporalAmount step = ChartConstants.chooseTimeUnit(baseDriver.getBottomAxisProps(), xVals);
        ChartDataSets.CategoryDataSet series = graphSeries;

        ArrayList<ChartDataSets.ColoredValue[]> seriesYVals = series.getValues();
        for(int seriesIndex = 0; seriesIndex < seriesYVals.size(); seriesIndex++) {

            // The walk restarts at the first rounded category for each series.
            EvsavoDateTime current = EvsavoDateTime.parse(xVals.get(0)).round(step);
            ChartDataSets.ColoredValue[] serArr = seriesYVals.get(seriesIndex);
            ArrayList<ChartDataSets.ColoredValue> serVals = new ArrayList<ChartDataSets.ColoredValue>(Arrays.asList(serArr));

            int catIndex = 0;
            int yIndex = 0;
            EvsavoDateTime last = EvsavoDateTime.parse(xVals.get(xVals.size()-1)).round(step);
            // Example with a day step and the categories Jan 1 and Jan 3: Jan 1 matches, so
            // catIndex becomes 1; Jan 2 does not match Jan 3, so a NoValue is inserted at slot 1.
            // The loop stops at Jan 3, leaving the values [v0, empty, v1].
            while (current.compareTo(last) < 0) {
                EvsavoDateTime potential = EvsavoDateTime.parse(xVals.get(catIndex)).round(step);
                // A step with no matching category gets the ChartDirector no-value marker; a match
                // moves on to the next category instead.
                if (current.compareTo(potential) != 0) {
                    // fill the missing date with an empty value
                    serVals.add(yIndex, new ChartDataSets.ColoredValue(Chart.NoValue, null));
                }
                else {
                    catIndex++;
                }
                // Rounding after each step keeps the comparisons on step boundaries.
                current = current.plus(step).round(step);
                yIndex++;
            }

            ChartDataSets.ColoredValue[] goodArray = new ChartDataSets.ColoredValue[serVals.size()];
            // Replaces the series array inside graphSeries' values, so the layout built next sees
            // the padded values.
            seriesYVals.set(seriesIndex, serVals.toArray(goodArray));
        }
    }

    @Override
    public void update() {
        // nothing to update
    }

    @Override
    public void reset() {
        XYChart xyChart = baseDriver.getChart();
        ChartElement chartml = baseDriver.getBaseDriver().getChartmlDoc();
        int dpi = baseDriver.getBaseDriver().getDpi();

        double dpiScaleFactor = ((double) dpi) / 96.0;
        boolean isBarOrientation = "bar".equals(graph.getBarProps().getBarDirection());

        // overlap percentage between -100 and 100
        double overlap = graph.getBarProps().getOverlap() / 100.0;
        // gap width percentage
        double ogwPct = graph.getBarProps().getGapWidth() / 100.0;
        int numSer = graphSeries.getSeriesCount();
        // ns counts bar widths per category. Example: three series, no overlap and a gap width of
        // 150 give ns = 3 and a bar gap of 1.5/(1.5+3) = 0.333.
        double ns = numSer - (numSer-1)*overlap;
        double cdgwPct = ogwPct/(ogwPct + ns);

        for(BarLayer layer : barLayers) {
            layer.setBarGap(cdgwPct);
            // Every shared layer gets the same gap and overlap, including layers created by other
            // graphs.
            layer.setOverlapRatio(overlap, false);
        }

        for (Object errorBar1 : errorBars) {
            ErrorBar errorBar = (ErrorBar) errorBar1;
            // the error bar width approximates the width of a single bar, for both gap width and overlap
            double oneBarPct = (1 - cdgwPct)/numSer;
            errorBar.errorLayer.setDataGap(1 - oneBarPct*0.8);
            // Alignment happens after the gaps are set so that the whiskers follow the final bar
            // positions.
            errorBar.align();
        }

        Integer dlblMaxWidthPx = null;
        // The label width is limited only for vertical columns: the plot width divided by the tick
        // count, for example 600/4 = 150 px, or 153 under J#.
        if (xyChart.xAxis().getTicks().length > 0 && !isBarOrientation) {
            dlblMaxWidthPx = xyChart.getPlotArea().getWidth() / xyChart.xAxis().getTicks().length;
            double mod = 1.02;
            if(SystemWrapper.isJSharp()){
                dlblMaxWidthPx = (int) (dlblMaxWidthPx * mod);
            }
        }

        // Gives each point index its x value from the dates, the numbers or the text labels,
        // whichever render set.
        class XValues {
            String[] categories = categoryLabels;
            EvsavoDateTime[] dates = dateValues;
            double[] numbers = numericValues;
            Object valueAt(int ind) {
                if (dates != null)
                    return dates[ind];
                else if (numbers != null)
                    return numbers[ind];
                else
                    return categories[ind];
            }
        }
        XValues xVals = new XValues();

        // One empty text box, created once and passed to every buildDataLabel call below.
        TextBox measurer = xyChart.addText(-9999, -9999, "");
        if (perPointColors) {
            SeriesDataLabels dlblProps;
            // The palette path uses the first label override if there is one; otherwise it uses
            // the graph's default labels.
            if (graph.getDataLabelOverrides().size() > 0)
                dlblProps = graph.getDataLabelOverrides().get(0);
            else
                dlblProps = graph.getDataLabels();

            BarLayer layer = barLayers.get(0);
            for (int dsInd = 0; dsInd < layer.getDataSetCount(); dsInd++) {
                for (int ptInd = 0; ptInd < scaledValues.length; ptInd++) {
                    // Points holding the no-value marker get no label.
                    if (layer.getDataSet(dsInd).getValue(ptInd) == Chart.NoValue)
                        continue;

                    // The per-point path always uses the first series' title.
                    DataLabelPlacer.buildDataLabel(graph, valueAxis, layer, xyChart, dsInd, ptInd, scaledValues[ptInd], graphSeries.getSeriesTitle(0), xVals.valueAt(ptInd), chartml.getPlotArea(),
                            dlblProps == null ? null : dlblProps.getLabelOverride(ptInd), dlblMaxWidthPx, dpiScaleFactor, isBarOrientation, measurer, baseDriver.getBaseDriver());
                }
            }
        } else {
            for (int serInd = 0; serInd < seriesLayout.getSeriesCount(); serInd++) {
                ColorSetSeries ser = seriesLayout.getSeries(serInd);

                SeriesDataLabels dlblProps;
                // Each series uses its own label override when one exists at its index; otherwise
                // it uses the graph default.
                if (graph.getDataLabelOverrides().size() > serInd)
                    dlblProps = graph.getDataLabelOverrides().get(serInd);
                else
                    dlblProps = graph.getDataLabels();

                for (int csi = 0; csi < ser.getColorSetCount(); csi++) {
                    ColorSet colorSet = ser.getColorSet(csi);

                    BarLayer layer = barLayers.get(csi);
                    int dsInd;
                    if (graph.getBarProps().isBar()) {
                        // Mirrors the reversed order in which render added the series for
                        // horizontal bars.
                        dsInd = seriesLayout.getSeriesCount() - serInd - 1;
                    }
                    else {
                        dsInd = serInd;
                    }
                    DataSet cdDataSet = layer.getDataSet(dsInd);

                    double[] pts = colorSet.getValues();
                    // A color set holds one slot per category, empty where the point is in another
                    // color set or has no value, so the label's x value is taken from ptInd.
                    for (int ptInd = 0; ptInd < pts.length; ptInd++) {
                        // A point is labeled only when it has a value both in the data set and in
                        // this color set, so each point is labeled once, in the color set that
                        // holds it.
                        if (cdDataSet.getValue(ptInd) == Chart.NoValue)
                            continue;
                        if (pts[ptInd] == Chart.NoValue)
                            continue;

                        DataLabelPlacer.buildDataLabel(graph, valueAxis, layer, xyChart, dsInd, ptInd, pts[ptInd], graphSeries.getSeriesTitle(serInd), xVals.valueAt(ptInd), chartml.getPlotArea(),
                                dlblProps == null ? null : dlblProps.getLabelOverride(ptInd), dlblMaxWidthPx, dpiScaleFactor, isBarOrientation, measurer, baseDriver.getBaseDriver());
                    }
                }
            }
        }

        // add minor ticks
        if(graphSeries.getColumnCount() == 2) {
            // Only the column-count-2 layout gets these ticks, even though count 0 shares its
            // label handling in render.
            addMinorTicks(2);
        }

        // Fills run last because applyFill needs bar y coordinates, and those depend on the final
        // axis scale.
        applyBarFills();
    }

    /**
     * Adds a "-" label at each index minus half the spacing of the first two ticks; for ticks [0,
     * 1, 2] that is -0.5, 0.5 and 1.5.
     */
    private void addMinorTicks(double minorTickDensity) {
        // adds "-" labels offset from the major ticks
        double[] ticks = chart.xAxis().getTicks();
        // At least two ticks are needed to measure the spacing.
        if (ticks.length < 2) return;
        double stepping = (ticks[1] - ticks[0]) / minorTickDensity;
        for (int i = 0; i < ticks.length; i++) {
            chart.xAxis().addLabel(i-stepping, "-");
        }
    }

    private void applyBarFills() {
        for(RenderedBar barOn : renderedBars){
            applyFill(barOn);
        }
    }

    /**
     * Fills are evaluated over the area from the bar's top down to the bottom of the plot.
     * Example: a plot at y 50 with height 300 and a bar top at 120 gives y 120 and height 230,
     * still ending at 350.
     */
    private void applyFill(RenderedBar barSeries) {
        if (barSeries.format.fill == null)
            return;

        Rectangle2D.Double barRect = baseDriver.getPlotAreaRect();
        barRect.height += barRect.y - barSeries.yCoord();
        barRect.y = barSeries.yCoord();
        int fillColor = baseDriver.createFillColorInArea(barSeries.format.fill, barRect);
        // With an outline fill, both the fill and the edge color are set from the same bar area;
        // otherwise only the fill color is replaced.
        if (barSeries.format.outlineFill != null) {
            int lineColor = baseDriver.createFillColorInArea(barSeries.format.outlineFill, barRect);
            barSeries.dataSet.setDataColor(fillColor, lineColor);
        } else {
            barSeries.dataSet.setDataColor(fillColor);
        }
    }


    /**
     * Splits each series into color sets: one set of default-formatted points, optionally one for
     * inverted points, and one per distinct point color. Each set holds a slot for every category
     * and is empty outside its own points.
     */
    private static class SeriesLayout {
        public static SeriesLayout build(ChartElement chartml, ChartDataSets.CategoryDataSet gds, XYChartDriver baseDriver, ChartModel graph, AxesRange chartProps) {
            // hasNull is true when any non-null point lacks its own color, and it adds the default
            // color set at index 0.
            boolean hasNull = false;
            boolean allNull = true;
            ArrayList colors = new ArrayList();                         // all ChartDirector colors, as Integers
            for (Iterator serIt = gds.getValues().iterator(); serIt.hasNext(); ) {

                ChartDataSets.ColoredValue[] valsWC = (ChartDataSets.ColoredValue[])serIt.next();
                for(int i = 0; i < valsWC.length; i++) {
                    ChartDataSets.ColoredValue v = valsWC[i];
                    if (v == null)
                        continue;
                    if (v.color != null) {
                        allNull = false;

                        // the point has its own color
                        boolean alreadyHasColor = false;
                        // The linear scan keeps colors unique in order of first appearance, so the
                        // same color always maps to the same color set.
                        for (Iterator colorIt = colors.iterator(); colorIt.hasNext(); ) {
                            Integer color = (Integer) colorIt.next();
                            if (color.intValue() == v.color.intValue()) {
                                alreadyHasColor = true;
                                break;
                            }
                        }
                        if (alreadyHasColor)
                            continue;

                        colors.add(v.color);
                    } else {
                        hasNull = true;
                    }
                }
            }

            // One color set per distinct point color, plus one extra when some point has no own
            // color. Each color set becomes its own bar layer, so a series with mixed colors is
            // split across several stacked/clustered layers.
            int numColorSetsNeeded = colors.size() + (hasNull ? 1 : 0);
            ArrayList<ColorSetSeries> listOfColorSetSeries = new ArrayList<ColorSetSeries>();

            // revertInvert stays true until some value actually goes into the inverted set; if
            // none does, that set is removed at the end.
            boolean checkRevert = false;
            boolean revertInvert = false;
            for (int seriesIndex = 0; seriesIndex < gds.getValues().size(); seriesIndex++) {
                boolean invert = graph.getBarProps().isInverted(seriesIndex);

                if(invert) {
                    checkRevert = true;
                    revertInvert = true;
                    // An inverted series needs both the default and the inverted set when points
                    // without colors exist; otherwise no extra set is added.
                    numColorSetsNeeded = colors.size() + (hasNull ? 2 : 0);
                }

                ChartDataSets.ColoredValue[] valsWC = (ChartDataSets.ColoredValue[])gds.getValues().get(seriesIndex);
                XYChartDriver.DataPointFormat defaultFormat = baseDriver.getDataPointFormat(gds.getSeriesOrderAt(seriesIndex));
                // A series fill color takes priority over the series' shape properties.
                Integer serColorOverride = (Integer) gds.getFillColors().get(seriesIndex);
                if (serColorOverride != null) {
                    defaultFormat.borderColor = serColorOverride;
                    defaultFormat.fill = SolidFill.createFromRgbInt(serColorOverride);
                } else if (graph.getShapeProps(seriesIndex) != null) {
                    // has own format so we have to merge the format and the default format.
                    ShapeProps shapeOverride = graph.getShapeProps(seriesIndex);
                    if(shapeOverride != null){
                        defaultFormat.fill = shapeOverride.getFill();
                        if(shapeOverride.getOutlineProps() != null)
                            defaultFormat.outlineFill = shapeOverride.getOutlineProps().getFill();
                    }
                }

                if (defaultFormat.fill != null) {
                    // A fill becomes a single color computed over the whole plot area; applyFill
                    // later recomputes it per bar.
                    defaultFormat.setAllColors(baseDriver.createFillColorInArea(defaultFormat.fill, baseDriver.getPlotAreaRect()));
                }

                XYChartDriver.DataPointFormat invertFormat = new XYChartDriver.DataPointFormat();

                if(invert){
                    // The inverted set takes the series color given in the bar properties.
                    invertFormat.setAllColors(graph.getBarProps().getSeriesColor(seriesIndex));
                }

                ArrayList<ColorSet> listColorSet = new ArrayList<>(numColorSetsNeeded);
                // Slot order: 0 is the default set, 1 is the inverted set when the series is
                // inverted, and the rest are the point colors taken by csi minus 1, or by csi when
                // hasNull is false.
                for(int csi = 0; csi < numColorSetsNeeded; csi++) {
                    Integer ptColor;
                    if (hasNull) {
                        if (csi == 0){
                            listColorSet.add(new ColorSet(defaultFormat, valsWC.length));
                            continue;
                        }

                        if(invert && csi == 1) {
                            listColorSet.add(new ColorSet(invertFormat, valsWC.length));
                            continue;
                        }

                        ptColor = (Integer) colors.get(csi - 1);
                    } else {
                        ptColor = (Integer) colors.get(csi);
                    }
                    XYChartDriver.DataPointFormat colorFormatOn = new XYChartDriver.DataPointFormat();
                    colorFormatOn.borderColor = ptColor;
                    listColorSet.add(new ColorSet(colorFormatOn, valsWC.length));
                }

                for(int vali = 0; vali < valsWC.length; vali++) {
                    if (valsWC[vali] != null && valsWC[vali].value != null){
                        // The threshold is the crossing value of the matching value axis, or 0
                        // when none is set.
                        double invertValue = 0.0;

                        if(chartProps != null) {
                            if(gds.getYAxisSide().toLowerCase().equals("left") && chartProps.getThirdAxis().hasCrossesAt()) {
                                invertValue = chartProps.getThirdAxis().getCrossesAt();
                            }else if(gds.getYAxisSide().toLowerCase().equals("right") && chartProps.getFourthAxis().hasCrossesAt()) {
                                invertValue = chartProps.getFourthAxis().getCrossesAt();
                            }
                        }

                        // Example: with a crossing value of 5, a value of 3 in an inverted series
                        // is inverted and a value of 7 is not.
                        boolean shouldInvert = invert && valsWC[vali].value < invertValue;

                        for(int csi = 0; csi < listColorSet.size(); csi++) {
                            ColorSet colorSetOn = listColorSet.get(csi);

                            // if value is < 0 and doing revert, put in second series
                            if (csi == 0 && shouldInvert) {
                                continue;
                            }

                            // Inverted points without their own color go into set 1, which marks
                            // the inverted set as used.
                            if (hasNull && csi == 1 && valsWC[vali].color == null && shouldInvert) {
                                revertInvert = false;
                                colorSetOn.setValue(vali, valsWC[vali].value);
                                continue;
                            }

                            // A point goes into the default set when it has no color, or into the
                            // set whose borderColor equals its color.
                            boolean matchesColorSet = (hasNull && csi == 0 && valsWC[vali].color == null) || (valsWC[vali].color != null && colorSetOn.formatting.borderColor == valsWC[vali].color.intValue());
                            if(matchesColorSet){
                                colorSetOn.setValue(vali, valsWC[vali].value);
                            }
                        }
                    }
                }
                
                ColorSetSeries ser = new ColorSetSeries(listColorSet, (String)gds.getSeriesTitles().get(seriesIndex));
                listOfColorSetSeries.add(ser);
            }

            // no value went into the inverted color set: drop it again
            if(checkRevert && revertInvert && hasNull) {
                // Index 1 is the unused inverted set in every series, and the count drops back to
                // the points' colors plus the default set.
                numColorSetsNeeded = colors.size() + (hasNull ? 1 : 0);
                listOfColorSetSeries.forEach(colorSetSeries -> colorSetSeries.colorSets.remove(1));
            }

            return new SeriesLayout(numColorSetsNeeded, listOfColorSetSeries);
        }

        private ArrayList seriesList = new ArrayList();
        private int colorSetCount;

        /**
         * The list holds ColorSetSeries objects, one per series in data set order.
         */
        public SeriesLayout(int numColorSets, ArrayList listColorSetSeries){
            this.colorSetCount = numColorSets;
            this.seriesList = listColorSetSeries;
        }

        public int getColorSetCount() {
            return colorSetCount;
        }

        public int getSeriesCount() {
            return seriesList.size();
        }

        public ColorSetSeries getSeries(int i) {
            return (ColorSetSeries)seriesList.get(i);
        }
    }

    /**
     * Holds one series' color sets in slot order, together with the series title used for the
     * legend and the data name.
     */
    private static class ColorSetSeries {
        private ArrayList colorSets;
        private String title;

        public ColorSetSeries(ArrayList listColorSet, String seriesTitle){
            this.colorSets = listColorSet;
            this.title = seriesTitle;
        }

        public int getColorSetCount() {
            return colorSets.size();
        }

        public ColorSet getColorSet(int i) {
            return (ColorSet)colorSets.get(i);
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Holds one slot per category, preset to the no-value marker so that points belonging to other
     * color sets draw nothing.
     */
    private static class ColorSet {
        private XYChartDriver.DataPointFormat formatting;
        double[] values;

        public ColorSet(XYChartDriver.DataPointFormat formatting, int numVals){
            this.formatting = formatting;
            values = new double[numVals];
            for(int i = 0; i < values.length; i++) {
                values[i] = Chart.NoValue;
            }
        }

        public void setValue(int index, double value) {
            values[index] = value;
        }

        public double[] getValues() {
            return values;
        }

        public int getColor() {
            return formatting.borderColor;
        }

        public XYChartDriver.DataPointFormat getFormatting() {
            return formatting;
        }
    }

    /**
     * Keeps a whisker layer together with the bar layer and data set index it must follow; align
     * is called from reset.
     */
    private static class ErrorBar {
        private BoxWhiskerLayer errorLayer;
        private BarLayer barLayer;
        private int dataSet;

        public ErrorBar(BoxWhiskerLayer errorLayer, BarLayer barLayer, int dataSet) {
            this.errorLayer = errorLayer;
            this.barLayer = barLayer;
            this.dataSet = dataSet;
        }

        public void align() {
            errorLayer.alignLayer(barLayer, dataSet);
        }
    }

    /**
     * Keeps the ChartDirector data set, its format and its layer so that a fill can be recomputed
     * from where the bar's top is drawn.
     */
    private static class RenderedBar {
        public DataSet dataSet;
        public XYChartDriver.DataPointFormat format;
        private BarLayer layer;
        public Double[] values;

        public double maxValue() {
            // The maximum of the bar's values, ignoring the 1.7E308 no-value marker, gives the bar
            // top. This throws on an empty array.
            Double max = null;
            for (Double v : values) {
                if (v != Chart.NoValue && (max == null || v > max))
                    max = v;
            }
            // When every slot holds the no-value marker, Collections.max returns that marker
            // itself.
            return max != null ? max : Collections.max(Arrays.asList(values));
        }

        public double yCoord() {
            // Converts the bar's top value to a pixel y on the layer's axis, which is only valid
            // once the axis scale is set.
            return layer.getYCoor(maxValue());
        }

        public RenderedBar(DataSet cdDataSet, XYChartDriver.DataPointFormat format, BarLayer layer) {
            this.dataSet = cdDataSet;
            this.format = format;
            this.layer = layer;
        }
    }

    /**
     * Legend entry collected by addSeries: the format's fill color and the series title.
     */
    private static class LegendKey {
        public int color;
        public String title;

        public LegendKey(int color, String title) {
            this.color = color;
            this.title = title;
        }
    }
}
