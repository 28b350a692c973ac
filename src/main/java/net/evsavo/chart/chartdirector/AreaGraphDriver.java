/*
 * Adds one graph's category data to a ChartDirector XY chart as an area layer, then draws that
 * layer's data labels. layout must run first: it builds a CategoryDataSet from the graph data set
 * at the given index and registers it with the base driver. render reads that data set to choose
 * how areas combine, pick the value axis, add each series, set the x labels and set the value
 * scale. It records each added series' points and series index in two parallel lists, and reset
 * uses those lists to find each series' ChartDirector data set and place a label on each point
 * that has a value.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.AreaLayer;
import ChartDirector.Axis;
import ChartDirector.Chart;
import ChartDirector.DataSet;
import ChartDirector.LegendBox;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.chartml.plot.ChartModel;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.datetime.EvsavoDateTime;

/**
 * Renders the area portion of a chart.
 *
 */
public class AreaGraphDriver extends ChartDriver {
	/**
	 * Log file.
	 */
	public static Log LOG = Log.getLogger(AreaGraphDriver.class);

	/**
	 * True if initialized.
	 */
	protected boolean initialized;

	/**
	 * The ChartDirector value axis.
	 */
	private Axis valueAxis;
	/**
	 * Set by render; reset and reverseSeriesColors read it, so both need render to have run first.
	 */
	private AreaLayer areaLayer;
	/**
	 * Points of each layer data set in the order they were added, so position i here, in
	 * seriesIndexes and in the layer all refer to the same data set.
	 */
	private List<double[]> seriesPoints = new ArrayList<double[]>();
	// the series index of each data set of the area layer, in the order they were added
	private List<Integer> seriesIndexes = new ArrayList<Integer>();
	/**
	 * render sets at most one of these three arrays, chosen by the data set's column count;
	 * reset's LabelSource checks dates, then numbers, then strings.
	 */
	private String[] categoryLabels;
	private EvsavoDateTime[] dateLabels;
	private double[] numericLabels;

	/**
	 * cached textbox - is also used to measure data labels.
	 */
	protected TextBox textBox = null;
	/**
	 * Created by layout; render and reset dereference it without a null check.
	 */
	private ChartDataSets.CategoryDataSet graphData;

    protected  AreaGraphDriver(ChartModel graph, XYChartDriver baseDriver)
    {
        super(graph, baseDriver);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void layout(int gdsIndex) {
		IGraphDataSet graphDataSet = baseDriver.getBaseDriver().getDataSet().graphs().get(gdsIndex);
		graphData = new ChartDataSets.CategoryDataSet(graphDataSet);
		// Registering the data set with the base driver lets render read min/max ranges back
		// through getDataSets().
		baseDriver.addDataSet(graphData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void render() throws TemplateParseException {
		final XYChart chart = baseDriver.getChart();
		final ChartElement chartml = baseDriver.getBaseDriver().getChartmlDoc();
		baseDriver.getBaseDriver().getDpi();
        // 0, 1 and 4 match ChartDirector's Overlay, Stack and Percentage combine methods; any
        // grouping other than the two named here, including null, stays at 0 (overlapping areas).
        int combineMethod = 0;
        String groupMode = graph.getAreaProps().getGrouping();
        if ("stacked".equals(groupMode))
            combineMethod = 1; // Stacked data - totals plotted successively in each layer
        else if ("percentStacked".equals(groupMode)) {
            combineMethod = 4;
            baseDriver.setLabelsWrapped(true);
        }

        // Only the exact string "right" selects the secondary axis; any other value, including
        // null, uses the primary one.
        valueAxis = "right".equals(graphData.getYAxisSide()) ? chart.yAxis2() : chart.yAxis();
		valueAxis.setLabelFormat("{value}");

        areaLayer = chart.addAreaLayer2(combineMethod);
		// The layer is handed to the base driver keyed by the graph's lowest series order.
		baseDriver.addLayer(graphData.getMinOrder(), areaLayer);
		areaLayer.setBorderColor(-16777216);

        int numSeries = graphData.getSeriesCount();
		int[] indexByOrder = graphData.getSeriesOrder();
        // In overlap mode the series are added in reverse order with mirrored colour indexes.
        // Example with 3 series and order [0,1,2]: data sets 0,1,2 hold series 2,1,0 with colours
        // 0,1,2. reverseSeriesColors then swaps data sets 0 and 2, so each series ends up with its
        // own colour.
        if (combineMethod == 0)
        {
            //Charts have to be inserted in reverse order, so reverse colors also
            for (int index = indexByOrder.length - 1; index >= 0; index--) {
                int colorInd = numSeries - indexByOrder[index] - 1;
                addSeries(chartml, areaLayer, indexByOrder[index], colorInd, valueAxis == chart.yAxis2());
            }
        }
        else
        {
            // Stacked modes add series in their given order, with each series' own index used as
            // its colour index.
            for (int index = 0; index < indexByOrder.length; index++) {
				addSeries(chartml, areaLayer, indexByOrder[index], indexByOrder[index], valueAxis == chart.yAxis2());
			}
        }

        if (combineMethod == 0)
            reverseSeriesColors();

        ArrayList xVals = graphData.getCategories();

		if (graphData.getCategories().size() > 0) {
			// here we link the series to a category (x) values. We can create the array
			// and set the label format etc.
			int parseColumnCount = graphData.getColumnCount();
			// Column count picks the x label kind: 1 numeric, 2 text, 3 dates; any other count
			// throws.
			switch (parseColumnCount) {
			case 1:
		        numericLabels = new double[xVals.size()];
		        for (int i = 0; i < numericLabels.length; i++) {
		        	// Each category must be a Number here, or the cast throws ClassCastException.
		        	numericLabels[i] = ((Number)xVals.get(i)).doubleValue();
		        }
	            chart.xAxis().setLabels2(numericLabels);
				break;

			case 2:
		        try {
	                // toArray into a String[] throws ArrayStoreException if any element is not a
	                // String; the fallback converts each element with toString and keeps nulls as
	                // null.
	                categoryLabels = (String [])xVals.toArray(new String[xVals.size()]);
		        } catch (ArrayStoreException ex) {
		        	// values that are not strings are treated as strings.
		        	if (LOG.isDebugEnabled())
		        		LOG.debug("Treating non-string data as string data in chart.");
		        	categoryLabels = new String[xVals.size()];
			        for (int i = 0; i < xVals.size(); i++) {
			        	Object xVal = xVals.get(i);
			        	categoryLabels[i] = (xVal == null ? null : xVal.toString());
			        }
		        }
	            chart.xAxis().setLabels(categoryLabels);
				break;

			case 3:
				dateLabels = parseXDates(this, chart, areaLayer, chartml, xVals);
	            break;

			default:
                throw new RuntimeException("Invalid column type.");
			}
		}

       	// The cast expects the base driver's data set list to be BarRanges.
       	ChartDataSets.BarRanges datasets = (ChartDataSets.BarRanges)baseDriver.getDataSets();
    	DebugException2.breakIf(datasets == null);
        Double yMin = null, yMax = null;
        // Overlap mode scales to the raw min/max on this axis side, and stacked mode to the stack
        // totals. Percent mode leaves both null and uses the fixed 0–100 branch below.
        if (graphData.getCategories().size() > 0) {
            if (combineMethod == 0) {
                yMin = datasets.getMinValue(graphData.getYAxisSide());
                yMax = datasets.getMaxValue(graphData.getYAxisSide());
            }
            else if (combineMethod == 1) {
                yMin = datasets.getMinStack(graphData.getYAxisSide());
                yMax = datasets.getMaxStack(graphData.getYAxisSide());
            }
        }

        if (yMin != null && combineMethod != 4) {
            ChartAxis valAx = (valueAxis == chart.yAxis() ? chartml.getPlotArea().getPrimaryValueAxis() : chartml.getPlotArea().getSecondaryValueAxis());
            final double[] scale;
            if (!valAx.hasScaling()) {
                // Returns [increment, min, max]. Example: yMax 87 and yMin 12 give range 75. Since
                // 75/87 > 0.2 the scale is zero-based. 87 normalises to 0.87, which gives a 0.1
                // step scaled up to 10. The limit 87·1.05 = 91.35 rounds up to 100. The result is
                // [10, 0, 100], applied as 0–100 with major step 10 and minor step 2.
                scale = AxisScale.computeScale(yMax, yMin);
                valueAxis.setLinearScale(scale[1], scale[2], scale[0], scale[0] / 5);
            }
            else {
                // Each scaling property set on the template axis replaces only its own part of the
                // computed scale; the minor step defaults to the chosen major step divided by 5.
                scale = AxisScale.computeScale(yMax, yMin);
                double lowerLimit = scale[1];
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
            // Two entries are appended: an all-NaN entry, then the computed scale. When template
            // overrides were applied, the recorded values are still the computed ones.
            baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(nan, nan, nan, nan));
            Double axMin = scale[1], axMax = scale[2], majorUnit = scale[0], minorUnit = scale[0] / 5;
            baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(axMin, axMax, majorUnit, minorUnit));
        }
        else if (combineMethod == 4) {
            // Percent stacking always gets a 0–100 axis with step 10; the minor step is recorded
            // as 0.
            valueAxis.setLinearScale(0, 100, 10);
            Double nan = Double.NaN;
            baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(nan, nan, nan, nan));
            Double axMin = 0d, axMax = 100d, majorUnit = 10d, minorUnit = 0d;
            baseDriver.getBaseDriver().getLayoutInfo().add(new AxisScaleValues(axMin, axMax, majorUnit, minorUnit));
        }

        // Every category must unbox to an EvsavoDateTime, or the cast throws.
        if (datasets.hasDateCategories())
        {
            ChartAxis indAx = chartml.getPlotArea().getPrimaryCategoryAxis();
            EvsavoDateTime[] dates = new EvsavoDateTime[xVals.size()];
            for (int i = 0; i < xVals.size(); i++)
                dates[i] = (EvsavoDateTime)EvsavoWrapper.unbox(xVals.get(i));
            setDateAxis(chart, indAx, dates);
        }

        if (baseDriver.getBaseDriver().hasLegend())
        {
            LegendBox legend = chart.getLegend();
            // setReverse lists legend entries in the opposite order to the layer's data sets.
            legend.setReverse();
        }
	}

	/**
	 * serInd selects the series data and title; colorInd selects the fill and palette entry, and
	 * differs from serInd only in overlap mode.
	 */
	private void addSeries(final ChartElement chartml, final AreaLayer areaLayer, int serInd, int colorInd, final boolean isSecondaryAxis) {
		double[] pts = graphData.getSeriesValues(serInd);
        seriesPoints.add(pts);
        seriesIndexes.add(serInd);
		DataSet cdDataSet = areaLayer.addDataSet(pts);
		if (isSecondaryAxis)
			cdDataSet.setUseYAxis2();
		DebugException2.breakIfDebug();
		// A data name (the series' legend entry) is set unless the template's legend deletes that entry.
		if (!chartml.hasLegend() || !chartml.getLegend().isEntryDeleted(graphData.getSeriesOrderAt(serInd)))
			cdDataSet.setDataName((String) graphData.getSeriesTitles().get(serInd));

		// An explicit fill colour at colorInd takes precedence over the palette colour. A result
		// of -1 leaves the data set's colour unset.
		final Integer oColor = (Integer)graphData.getFillColors().get(colorInd);
		int serColor = -1;

		final int paletteColor = baseDriver.getDataPointFormat(graphData.getSeriesOrderAt(colorInd)).fillColor;

		if (oColor != null)
			serColor = oColor.intValue();
		else
			serColor = paletteColor;

		if (serColor != -1)
			cdDataSet.setDataColor(serColor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		final XYChart chart = baseDriver.getChart();
		final ChartElement chartml = baseDriver.getBaseDriver().getChartmlDoc();
		final int dpi = baseDriver.getBaseDriver().getDpi();

        // Step 1b - Set up the relative scaling for various features in the chart
        double dpiScaleFactor = dpi / 96.0;

        // Maximum label width (in pixels)
        Integer dlblMaxWidthPx = null;
        if (chart.xAxis().getTicks().length > 0)      // check or we hit div by zero when the chart has no ticks.
        {
            // Integer division of plot width by tick count, e.g. 600 px / 8 ticks = 75 px. Under
            // J# this becomes (int)(75·1.02) = 76.
            dlblMaxWidthPx = (chart.getPlotArea().getWidth() / chart.xAxis().getTicks().length);
            double mod = 1.02;  //give a little extra room.
            if (SystemWrapper.isJSharp())
              dlblMaxWidthPx = (int) (dlblMaxWidthPx * mod);
        }

        // Takes a snapshot of the label arrays set by render and returns the label for a point
        // index.
        class LabelSource {
			String [] categoryLabels;
			EvsavoDateTime[] dateLabels;
			double[] numericLabels;
			LabelSource() {
				categoryLabels = AreaGraphDriver.this.categoryLabels;
				dateLabels = AreaGraphDriver.this.dateLabels;
				numericLabels = AreaGraphDriver.this.numericLabels;
			}
			Object getLabel(final int ind) {
				if (dateLabels != null)
					return dateLabels[ind];
				if (numericLabels != null)
					return numericLabels[ind];
				return categoryLabels[ind];
			}
		}
		final LabelSource xVals = new LabelSource();

		// cache textbox to measure data labels.
		TextBox measurer = chart.addText(-9999, -9999, "");

        for (int serInd = 0; serInd < graphData.getSeriesCount(); serInd++) {
   		    SeriesDataLabels dlblProps;
            // A per-series override list entry is used when one exists at this index; otherwise
            // the graph-wide settings apply.
            if (graph.getDataLabelOverrides().size() > serInd)
                dlblProps = graph.getDataLabelOverrides().get(serInd);
            else
                dlblProps = graph.getDataLabels();

        	// overlapping areas were added last series first, so the series' data set is looked up
        	int dsInd = seriesIndexes.indexOf(serInd);

    		// dsInd is the series' position in the layer, and it is what gets passed on as the
    		// data set index.
    		DataSet cdDataSet = areaLayer.getDataSet(dsInd);
    		double[] pts = seriesPoints.get(dsInd);

            for (int ptInd = 0; ptInd < pts.length; ptInd++) {
                double value = pts[ptInd];
                // Draw the data label
                if (cdDataSet.getValue(ptInd) != Chart.NoValue) {
                    // Only points whose stored value is not Chart.NoValue get a label.
                    DataLabelPlacer.buildDataLabel(
                        graph,
                        valueAxis,
                        areaLayer,
                        chart,
                        dsInd,
                        ptInd,
                        value,
                        graphData.getSeriesTitle(serInd),
                        xVals.getLabel(ptInd),
                        chartml.getPlotArea(),
                        dlblProps == null ? null : dlblProps.getLabelOverride(ptInd),
                        dlblMaxWidthPx,
                        dpiScaleFactor,
                        false,
                        measurer,
                        baseDriver.getBaseDriver()
                    );
                }
            }
        }
    }

    /**
     * All colours are read before any is written, so no write overwrites a colour still to be
     * read; colours a,b,c become c,b,a.
     */
    private void reverseSeriesColors() {
        ArrayList<Integer> seriesColors = new ArrayList<Integer>();
        for (int i = 0; i < areaLayer.getDataSetCount(); i++)
            seriesColors.add(areaLayer.getDataSet(i).getDataColor());

        Collections.reverse(seriesColors);
        for (int i = 0; i < areaLayer.getDataSetCount(); i++) {
            DataSet dataSetOn = areaLayer.getDataSet(i);
            dataSetOn.setDataColor(seriesColors.get(i));
        }
    }
}
