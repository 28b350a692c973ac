/*
 * Renders one category-based line series group into a ChartDirector XYChart as a single line
 * layer. layout must run first: it wraps the graph data set and registers it with the XY driver,
 * so render can read the shared axis ranges. render adds one data set per series in drawing order,
 * filters and sorts date categories, sets category labels, the value axis scale, a date axis and
 * optional error bars. Afterwards, update sets the legend key size, and reset, run once the legend
 * exists, places data labels from values stored by render and aligns the error bar layers. The two
 * later steps rely on fields that render fills: lineLayer, valueAxis, seriesValues and the
 * category arrays.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.ArrayMath;
import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.BoxWhiskerLayer;
import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.LineLayer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.chartml.plot.ChartModel;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.datetime.EvsavoDateTime;

import org.apache.commons.lang3.ArrayUtils;

/**
 * creates a line chart in ChartDirector.
 */
public class LineChartBuilder extends ChartDriver {
	public static Log log = Log.getLogger(LineChartBuilder.class);

    /**
     * Column type value for date/time categories.
     */
    private static final int DATETIME_TYPE = 3;

    protected boolean stackedFlag;
    private Axis valueAxis;
    private LineLayer lineLayer;
    /**
     * Series values in drawing order after date filtering; reset looks them up by drawing
     * position.
     */
    private List<double[]> seriesValues = new ArrayList<double[]>();  //used only for labels
	private String[] stringXValues;
	private EvsavoDateTime[] dateXValues;
	private double[] numericXValues;
    protected TextBox textBox = null;
    /**
     * Holds ErrorBarLayer pairs created by render until reset aligns them.
     */
    private ArrayList errorBarLayers = new ArrayList();

    private ChartDataSets.CategoryDataSet seriesData;

    public LineChartBuilder(ChartModel graph, XYChartDriver baseDriver) {
        super(graph, baseDriver);
    }

    @Override
    public void layout(int gdsIndex)
    {
        IGraphDataSet graphDataSet = baseDriver.getBaseDriver().getDataSet().graphs().get(gdsIndex);
        // Registering the data set lets the driver merge it with other layers when computing
        // shared value ranges.
        seriesData = new ChartDataSets.CategoryDataSet(graphDataSet);
        baseDriver.addDataSet(seriesData);
    }

    /**
     * Initializes the renderer.
     */
    @Override
    public void render() throws TemplateParseException {
        XYChart c1 = baseDriver.getChart();

        ChartElement chartml = baseDriver.getBaseDriver().getChartmlDoc();
        int dpi = baseDriver.getBaseDriver().getDpi();
        // Sizes below are given at 96 DPI and scaled; at 144 DPI the factor is 1.5.
        double dpiScaleFactor = ((double)dpi) / 96d;

        int combineMethod = 0;
        String groupMode = graph.getLineProps().getGrouping();
		if ("stacked".equals(groupMode))
			combineMethod = 1;

        // Series on the right side plot against the secondary y axis; later code compares against
        // c1.yAxis2() to route data sets.
        valueAxis = "right".equals(seriesData.getYAxisSide()) ? c1.yAxis2() : c1.yAxis();
        valueAxis.setLabelFormat("{value}");

        if ("between".equals(chartml.getPlotArea().getPrimaryValueAxis().getCrossBetween())) {
            c1.xAxis().setIndent(true);
        }

        lineLayer = c1.addLineLayer2();
        // The layer is registered at the lowest series order so layers stack in document order.
        baseDriver.addLayer(seriesData.getMinOrder(), lineLayer);

        lineLayer.setDataCombineMethod(combineMethod);

        int defLineWidthPx = 3;
        // The compound assignment truncates, so 3 × 1.5 becomes 4 px.
        defLineWidthPx *= dpiScaleFactor;
        lineLayer.setLineWidth(defLineWidthPx);

        double[] yVals = new double[0];
        ArrayList xVals = seriesData.getCategories();
        ArrayList sortedXVals = (ArrayList)xVals.clone();
        // Categories must be mutually comparable for this sort.
        Collections.sort(sortedXVals);

    int[] indexByOrder = seriesData.getSeriesOrder();
    for (int index = 0; index < seriesData.getSeriesCount(); index++) {
      // Series are visited in drawing order, so data set i of the layer belongs to series
      // indexByOrder[i].
      int serInd = indexByOrder[index];

			if (combineMethod == 1)
				throw new TemplateParseException("Stacked line graph not supported.", 5);

			yVals = seriesData.getSeriesValues(serInd);

            if (xVals.size() > 0 && xVals.get(0) instanceof EvsavoDateTime) {
                double minX = chartml.getPlotArea().getMinX();
                double maxX = chartml.getPlotArea().getMaxX();
                ArrayList<EvsavoDateTime> newXVals = new ArrayList<EvsavoDateTime>();
                ArrayList<Double> newYVals = new ArrayList<Double>();
                for (int i1 = 0; i1 < xVals.size(); i1++) {
                    EvsavoDateTime wdt = (EvsavoDateTime)xVals.get(i1);
                    // Only dates whose Excel serial value falls within the plot area's minimum and
                    // maximum X are kept.
                    double edt = wdt.getExcelDatetime(true);
                    if (edt < minX || edt > maxX)
                        continue;
                    newXVals.add(wdt);
                    newYVals.add(yVals[i1]);
                }

                //we need to resort the yValues based on the new xValues. Easier for later data gathering if sorted to start with
                sortedXVals = (ArrayList)newXVals.clone();
                Collections.sort(sortedXVals);
                double[] sortedYVals = new double[newYVals.size()];
                for (int i1 = 0; i1 < newYVals.size(); i1++) {
                    // Values are moved to each date's sorted position; dates 3, 1, 2 with values
                    // 30, 10, 20 give 10, 20, 30. indexOf returns the first equal date, so
                    // duplicates share a slot.
                    int realIndex = sortedXVals.indexOf(newXVals.get(i1));
                    if (newYVals.get(i1).doubleValue() == Chart.NoValue)
                        sortedYVals[realIndex] = 0;
                    else
                        sortedYVals[realIndex] = newYVals.get(i1);
                }
                yVals = sortedYVals;
            }

			seriesValues.add(yVals);
            seriesData.setValues(yVals, serInd);
			DataSet cdDataSet = lineLayer.addDataSet(yVals);
            if (valueAxis == c1.yAxis2())
                cdDataSet.setUseYAxis2();

            Integer lnWtTwips = (Integer)seriesData.getLineWeights().get(serInd);
            // Positive line weights are converted from twips at the chart DPI; null or
            // non-positive weights keep the default width.
            int lnWidthPx = (lnWtTwips == null || lnWtTwips <= 0) ? defLineWidthPx : (int)ChartConstants.twipsToPixels(lnWtTwips, dpi);
            if (lnWtTwips != null && lnWtTwips > 0)
                cdDataSet.setLineWidth((int)ChartConstants.twipsToPixels(lnWtTwips, dpi));

			// A series gets a name, and so a legend entry, unless the legend exists and its entry
			// for this series is deleted.
			if (!chartml.hasLegend()
				|| !chartml.getLegend().isEntryDeleted(
                        seriesData.getSeriesOrderAt(serInd)))
                cdDataSet.setDataName((String)seriesData.getSeriesTitles().get(serInd));

            Integer oColor = (Integer)seriesData.getBorderColors().get(serInd);
            int serColor = -1;
            // The series' own border color wins; otherwise the palette fill for the series order
            // is used.
            int paletteColor = baseDriver.getDataPointFormat(seriesData.getSeriesOrderAt(serInd)).fillColor;
            if (oColor != null)
                serColor = oColor;
            else
                serColor = paletteColor;

            String dash = (String)seriesData.getDashes().get(serInd);
            if (dash != null && dashPatterns.containsKey(dash))
                serColor = applyDashPattern(serColor, dash, lnWidthPx, c1);

            cdDataSet.setDataColor(serColor);
            lineLayer.setGapColor(-65529);

            int markerColor = serColor;  // this should default to the line color
            // The fill color list can be shorter than the series list, in which case markers use
            // the line color.
            Integer oMarkerColor = seriesData.getFillColors().size() > serInd ? (Integer)seriesData.getFillColors().get(serInd) : null;
            if (oMarkerColor != null)
              markerColor = oMarkerColor;
            applyMarker(chartml, serInd, cdDataSet, markerColor);
		}

        if (xVals.size() > 0 && xVals.get(0) instanceof EvsavoDateTime)
            xVals = sortedXVals;

		if (seriesData.getCategories().size() > 0) {
			// Category labels by column type: 1 numeric, 2 string, 3 date
			switch (seriesData.getColumnCount()) {
				case 1:
					numericXValues = new double[xVals.size()];
					for (int i1 = 0; i1 < numericXValues.length; ++i1)
                    numericXValues[i1] = ((Number) xVals.get(i1)).doubleValue();
					c1.xAxis().setLabels2(numericXValues);
					break;
				case 2:
                    try {
                        stringXValues = (String[])xVals.toArray(new String[xVals.size()]);
                    } catch (ArrayStoreException ex)
                    {
                        if (log.isDebugEnabled())
                            log.debug("Treating non-string data as string data in chart.");

                        stringXValues = new String[xVals.size()];
                        for (int i1=0; i1<xVals.size(); i1++) {
                            Object xVal = xVals.get(i1);
                            stringXValues[i1] = xVal == null ? null : xVal.toString();
                        }
                    }
                    c1.xAxis().setLabels(stringXValues);
                    break;

				case 3:
                dateXValues = parseXDates(this, c1, lineLayer, chartml, xVals);
					break;

				default:
					throw new RuntimeException("Invalid column type.");
			}
		}

        ChartDataSets.BarRanges datasets = baseDriver.getXYDataSets();
        Double yMin = null;
        Double yMax = null;
        if (seriesData.getCategories().size() > 0) {
            // Unstacked charts scale to the value range across all registered XY data sets on the
            // same axis side; stacked ones use stack totals.
            if (combineMethod == 0) {
                yMin = datasets.getMinValue(seriesData.getYAxisSide());
                yMax = datasets.getMaxValue(seriesData.getYAxisSide());
            }
            else if (combineMethod == 1) {
                yMin = datasets.getMinStack(seriesData.getYAxisSide());
                yMax = datasets.getMaxStack(seriesData.getYAxisSide());
            }
        }

        if (yMin != null) {
            ChartAxis valAx = valueAxis == c1.yAxis() ? chartml.getPlotArea().getPrimaryValueAxis() : chartml.getPlotArea().getSecondaryValueAxis();
            double[] scale;
            if (!valAx.hasScaling()) {
	            // The scale array holds major unit, minimum and maximum, and the minor unit is one
	            // fifth of the major.
	            scale = AxisScale.computeScale(yMax, yMin);
                valueAxis.setLinearScale(scale[1], scale[2], scale[0], scale[0] / 5); // 5 minor units per major unit
            } else {
	            scale = AxisScale.computeScale(yMax, yMin);
				double lowerLimit = scale[1];
				// Axis settings from the chart document replace each computed value they set; the
				// rest keep the computed ones.
				if (valAx.hasMin())
					lowerLimit = valAx.getMin();
				double upperLimit = scale[2];
				if (valAx.hasMax())
					upperLimit = valAx.getMax();
				double majorInc = scale[0];
				if (valAx.hasMajorUnit())
					majorInc = valAx.getMajorUnit();
				double minorInc = majorInc / 5;
				if (valAx.hasMinorUnit())
					minorInc = valAx.getMinorUnit();
				valueAxis.setLinearScale(lowerLimit, upperLimit, majorInc, minorInc);
            }
            Double nan = Double.NaN;
            // Layout info receives a NaN entry followed by the computed, not overridden, scale
            // values.
            baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(nan, nan, nan, nan));
            Double axMin = scale[1];
            Double axMax = scale[2];
            Double majorUnit = scale[0];
            Double minorUnit = scale[0]/5;  // default is 5, thus the 5 here
            baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(axMin, axMax, majorUnit, minorUnit));
        }

        if (datasets.hasDateCategories()) {
            ChartAxis indAx = chartml.getPlotArea().getPrimaryCategoryAxis();
            EvsavoDateTime[] xValsDateArr = new EvsavoDateTime[xVals.size()];
            for (int i1 = 0; i1 < xVals.size(); i1++)
                xValsDateArr[i1] = EvsavoDateTime.parse(EvsavoWrapper.unbox(xVals.get(i1)));
            setDateAxis(c1, indAx, xValsDateArr);
        }

        if (seriesData.hasErrorArrays()) {
            // yVals here holds the values of the last series processed in drawing order.
            addErrorBars(c1, seriesData.getMinOrder(), dpiScaleFactor, yVals, lineLayer, 0,
                ChartConstants.unboxAll(seriesData.getErrorUpArray()),
                ChartConstants.unboxAll(seriesData.getErrorDownArray()));
        }
	}


	/**
	 * Post rendering process. Sets the legend key size.
	 */
	@Override
	public void update() {
        XYChart c = baseDriver.getChart();
        int dpi = baseDriver.getBaseDriver().getDpi();
        double dpiScaleFactor = ((double)dpi) / 96d;
        // The key is 30 by 2 px at 96 DPI, so 60 by 4 px at 192 DPI.
        c.getLegend().setKeySize((int)(30*dpiScaleFactor), (int)(2*dpiScaleFactor));
	}

	/**
	 * Post Legend construction processes. Adds the data labels and aligns the error bars.
	 */
	@Override
	public void reset() {
        XYChart c = baseDriver.getChart();
        ChartElement chartml = baseDriver.getBaseDriver().getChartmlDoc();
        int dpi = baseDriver.getBaseDriver().getDpi();
        double dpiScaleFactor = ((double)dpi) / 96d;

        Integer dlblMaxWidthPx = null;
        if (c.xAxis().getTicks().length > 0) {
            // Each label may be as wide as one tick slot; a 600 px plot with 12 ticks gives 50 px,
            // or 51 under J#.
            dlblMaxWidthPx = c.getPlotArea().getWidth() / c.xAxis().getTicks().length;
            double mod = SystemWrapper.isJSharp() ? 1.02 : 1.0;
            dlblMaxWidthPx = (int)(dlblMaxWidthPx * mod);
        }
			
		// sort out X values
		class XValues {
			String[] stringValues = stringXValues;
			EvsavoDateTime[] dateValues = dateXValues;
			double[] numericValues = numericXValues;

			/**
			 * Dates take precedence over numbers, and strings are used when neither array was
			 * filled.
			 */
			Object valueAt(int ind) {
				if (dateValues != null)
					return dateValues[ind];
				if (numericValues != null)
					return numericValues[ind];
				return stringValues[ind];
			}
		}
        XValues xVals = new XValues();

        // we don't know how big the text will be, so use a fake text box to figure out
        TextBox measurer = c.addText(-9999, -9999, "");

		for (int s = 0; s < seriesData.getSeriesCount(); ++s) {
            // render() adds the data sets in drawing order, so the series' position is looked up
            int dsInd = ArrayUtils.indexOf(seriesData.getSeriesOrder(), s);
            double[] pts = seriesValues.get(dsInd);

            SeriesDataLabels dlblProps = null;
            // Per-series label overrides are used when present for this series; otherwise the
            // chart-wide label settings apply.
            if (graph.getDataLabelOverrides().size() > s) {
                dlblProps = graph.getDataLabelOverrides().get(s);
            } else {
                dlblProps = graph.getDataLabels();
            }

            DataSet cdDataSet = lineLayer.getDataSet(dsInd);
            for (int i = 0; i < pts.length; ++i) {
                // Points the chart holds as NoValue get no label.
                if (cdDataSet.getValue(i) == Chart.NoValue)
                    continue;
				DataLabelPlacer.buildDataLabel(graph, valueAxis, lineLayer, c, dsInd, i, pts[i], seriesData.getSeriesTitle(s),
                    xVals.valueAt(i), chartml.getPlotArea(), dlblProps == null ? null : dlblProps.getLabelOverride(i),
                    dlblMaxWidthPx, dpiScaleFactor, false, measurer, baseDriver.getBaseDriver());
			}

        }

        for (Object errBarLayer : errorBarLayers) {
            ErrorBarLayer errBarLayer1 = (ErrorBarLayer)errBarLayer;
            // Alignment runs after the legend is built so error bars line up with the final line
            // layer positions.
            errBarLayer1.align();
		}
	}

    static int[] sysDotPattern = { 1,1,0,0 };
    static int[] sysDashPattern = {1,3,0,0 };
    static int[] dashPattern = { 4,4,0,0 };
    static int[] dashDotPattern = {3,1,3,4};
    static int[] lgDashPattern = {3,8,0,0 };
    static int[] lgDashDotPattern = {3,1,3,8};

    /**
     * Maps document dash names to four lengths in units of line width: dash, gap, dash, gap.
     */
    static HashMap dashPatterns = new HashMap();
    static
    {
        dashPatterns.put("sysDot", sysDotPattern);
        dashPatterns.put("sysDash", sysDashPattern);
        dashPatterns.put("dash", dashPattern);
        dashPatterns.put("dashDot", dashDotPattern);
        dashPatterns.put("lgDash", lgDashPattern);
        dashPatterns.put("lgDashDot", lgDashDotPattern);
    }
    
    /**
     * given a chartml dash name, build the corresponding CD cdDashPattern and return the dashed line color.
     * CD dash pattern is expressed as an int, with each of the 4 components taking one byte.
     */
    public int applyDashPattern(int color, String dash, int lineWidthPx, BaseChart c)
    {
        int[] dashPattern = (int[])dashPatterns.get(dash);

        int cdDashPattern = 0;
        for (int i = 0; i < 4; i++) {
            // these values are expressed as a multiple of the line width, so we need to multiply them by it.
            int componentPx = dashPattern[i] * lineWidthPx;
            // Each component takes one byte, as 16 to the power 2i is 256 to the power i; "dash"
            // at width 3 gives 12 + 12 × 256 = 3084, so each product must stay below 256.
            cdDashPattern += componentPx * Math.pow(16, i * 2);
        }

        return c.dashLineColor(color, cdDashPattern);
    }


    /**
     * add error bars to the chart
     */
    private void addErrorBars(XYChart c, int order, double dpiScaleFactor, double[] arrValues, LineLayer lineLayer, int dataSet, double[] errUps, double[] errDowns)
    {
        // Whisker ends are value plus up error and value minus down error; 10 with errors 2 and 1
        // gives 12 and 9.
        BoxWhiskerLayer errBarLayer = c.addBoxWhiskerLayer(null, null, new ArrayMath(arrValues).add(errUps).result(),
          new ArrayMath(arrValues).sub(errDowns).result(), null, -16777216, 0);
        errBarLayer.setDataGap(0.8);
        errorBarLayers.add(new ErrorBarLayer(errBarLayer, lineLayer, dataSet));
        // Ordering half a step below the series order puts the error bar layer just ahead of its
        // line layer.
        baseDriver.addLayer(order - 0.5f, errBarLayer);
        errBarLayer.setLineWidth(baseDriver.twipsToPixels(15));
    }

    /**
     * Keeps an error bar layer paired with the line layer and data set index it must align to once
     * layout is final.
     */
    private static class ErrorBarLayer {
        private BoxWhiskerLayer errBarLayer;
        private LineLayer lineLayer;
        private int dataSet;

        public ErrorBarLayer(BoxWhiskerLayer errBarLayer, LineLayer lineLayer, int dataSet)
        {
            this.errBarLayer = errBarLayer;
            this.lineLayer = lineLayer;
            this.dataSet = dataSet;
        }

        public void align() {
            errBarLayer.alignLayer(lineLayer, dataSet);
        }
    }
}
