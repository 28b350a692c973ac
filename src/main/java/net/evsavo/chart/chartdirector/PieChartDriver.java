/*
 * Builds a ChartDirector pie or donut chart from the driver's data set and its chart markup model.
 * createChart makes the PieChart. prepareChart reads the chosen series' points into slice values
 * and categories, then sets the 3D view, slice colors and outlines, start angle, and label styles
 * and formats. finishChart then sizes the plot area around the title, legend and outside labels,
 * sets the pie or donut radii and explosion, and recolors slices against the final plot bounds.
 * sliceValues, graphProps and plotBounds carry state between these steps, so prepareChart must run
 * before finishChart.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.PieChart;
import ChartDirector.Sector;
import ChartDirector.TextBox;

import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.ChartLayout.Margins;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.DataLabelsProps;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.chartml.View3D;
import net.evsavo.chart.chartml.plot.ChartModel;
import net.evsavo.chart.chartml.plot.PieChartProps;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.RgbColor;
import net.evsavo.env.Log;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.number.FormatResult;
import net.evsavo.format.number.FormatCodeFormatter;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.StringUtils;

public class PieChartDriver extends CDChartDriver {
    public static Log log = Log.getLogger(PieChartDriver.class);

    private ChartModel cachedGraph;
    /**
     * Graph-level data label settings, captured by configureLabels and used as the fallback
     * beneath the series-level overrides.
     */
    private SeriesDataLabels graphDataLabels;
    private PieChart pieChart;
    /**
     * Values of every collected series point, in read order. Set in prepareChart and read again in
     * finishChart to recolor each slice, so its length is the slice count.
     */
    private double[] sliceValues;
    /**
     * Plot area box whose width and height both equal the pie diameter. It stays null until
     * finishChart, so fills created during prepareChart receive null bounds.
     */
    private Rectangle2D.Double plotBounds;
    /**
     * Pie settings of the first graph. finishChart reads hole size and label position from it, so
     * prepareChart must have set it first.
     */
    private PieChartProps graphProps;

    public PieChartDriver(ChartDirectorRenderer baseDriver) {
        super(baseDriver);
    }

    @Override
    public BaseChart createChart(int width, int height) {
        // Keeps the chart in the inherited field; prepareChart and the slice helpers cast it back
        // to PieChart.
        chart = new PieChart(width, height);
        return chart;
    }

    @Override
    protected void prepareChart() throws TemplateParseException {
        pieChart = (PieChart)chart;
        IChartDataSet data = driver.getDataSet();
        driver.getDpi();

        applyView3D();

        // hasAllCoords is reset from each graph's column count. seriesTitle and gotSer tie the
        // series used for slices to the first one seen.
        boolean hasAllCoords = false;
        String seriesTitle = null;
        boolean gotSer = false;

        // Series values.
        ArrayList allValues = new ArrayList();
        // categories is replaced for each accepted series, so after the loop it holds the names of
        // the last series read, while allValues keeps the values of all of them in order.
        String[] categories = null;
        for (int gInd = 0; gInd < data.graphs().size(); gInd++) {
            IGraphDataSet graphDataSet = data.graphs().get(gInd);
            ColumnMetaData[] metaData = graphDataSet.getColumnMetaData();
            // Points are read only when the graph has exactly three metadata columns. Otherwise
            // the arrays keep their defaults: zero values and null categories, one per point.
            hasAllCoords = (metaData.length == 3);

            Iterator serIt = graphDataSet.getSeries().iterator();
            while (serIt.hasNext()) {
                IChartSeries chartSeries = (IChartSeries) serIt.next();
                // After the first series, only series whose title equals it are taken, and a null
                // first title makes every later series skipped. Example: series titled A, B, A
                // give slices from both A series.
                if (gotSer && (seriesTitle == null || !seriesTitle.equals(chartSeries.getTitle())))
                    continue;

                seriesTitle = chartSeries.getTitle();
                gotSer = true;
                IChartPlotPoint[] plotPointArray = chartSeries.getPlotPoints();

                double[] values = new double[plotPointArray.length];
                categories = new String[plotPointArray.length];
                for (int ptInd = 0; hasAllCoords && ptInd < plotPointArray.length; ptInd++){
                    IChartPlotPoint plotPoint = plotPointArray[ptInd];
                    try {
                        // Column 0 of a point is its category name; a non-string cell aborts the
                        // chart with an unchecked exception.
                        categories[ptInd] = plotPoint.getString(0);
                    } catch (IllegalOperationException ex) {
                        throw new RuntimeException("Unexpected non-string value.", ex);
                    }

                    try {
                        // Column 1 is the slice value; a null cell becomes a zero-size slice
                        // instead of failing.
                        if (plotPoint.getObject(1) != null)
                            values[ptInd] = plotPoint.getDouble(1);
                        else
                            values[ptInd] = 0;
                    } catch (IllegalOperationException ex) {
                        throw new RuntimeException("Unexpected non-double value.", ex);
                    }
                }

                for (int valueIndex = 0; valueIndex < values.length; valueIndex++)
                    allValues.add(values[valueIndex]);
            }
        }

        // When a title is shown but has no text of its own, the chosen series title is turned into
        // rich text, rendered to CDML and set as the chart title.
        if (driver.hasTitle()) {
            String chartTitleCdml = driver.getTitleState().getText();

            if (chartTitleCdml == null)
                if (seriesTitle != null)
                    if (chartTitleCdml == null) {
                        RichTextBody title = driver.getChartmlDoc().createRichText(seriesTitle);
                        String cdml = driver.getStyleResolver().toCdml(title, false);
                        driver.configureTitle(cdml);
                    }
        }

        // Only the first graph of the markup supplies pie properties here.
        ChartModel graph = driver.getChartmlDoc().getGraphs().get(0);
        graphProps = graph.getPieProps();

        // The boxed Doubles are unboxed into the array ChartDirector takes; its order defines the
        // sector indices used by getSector below.
        sliceValues = new double[allValues.size()];
        for (int valueIndex = 0; valueIndex < allValues.size(); valueIndex++)
            sliceValues[valueIndex] = (Double)allValues.get(valueIndex);
        pieChart.setData(sliceValues, categories);
        // Sectors exist only after setData, so colors and outlines are applied per index
        // afterwards.
        for(int valueIndex = 0; valueIndex < sliceValues.length; valueIndex++){
            applySliceColor(graph, valueIndex);
            applySliceOutline(graph, valueIndex);
        }
        pieChart.setStartAngle(graphProps.getFirstSliceAngle());

        // driver.getScale() is passed as the multiplier for the label font size.
        configureLabels(pieChart, driver.getScale(), sliceValues, graph);
    }

    /**
     * Turns 3D on only when the view is set, passing the perspective and twice the X rotation;
     * otherwise the pie stays flat.
     */
    private void applyView3D() {
        View3D view3d = driver.getChartmlDoc().getView3D();
        if (view3d.isSet())
            pieChart.set3D(view3d.getPerspective(), view3d.getRotX() * 2);
    }

    /**
     * A per-index override with a fill is converted through the fill factory against plotBounds.
     * Any other slice takes the pickColor color for its index out of sliceValues.length. Runs once
     * in prepareChart and again in finishChart, after plotBounds has been set.
     */
    private void applySliceColor(ChartModel graph, int index) {
        PieChart pieChart = (PieChart)chart;
        Sector sector = pieChart.getSector(index);
        HashMap<Integer, ShapeProps> colorFillOverrides = graph.getPieProps().getSliceShapes();

        int sliceColor;
        Integer key = Integer.valueOf(index);
        if (colorFillOverrides.containsKey(key) && colorFillOverrides.get(key).getFill() != null) {
            BaseFill fill = colorFillOverrides.get(key).getFill();
            sliceColor = (Integer)getFillFactory().createFill(fill, this.plotBounds);
        }
        else
            sliceColor = createChartWrapper().pickColor(index, this.sliceValues.length);

        sector.setColor(sliceColor);
    }

    /**
     * The border comes from the per-index override if it has outline props, else from the chart
     * style's data point shape props. With neither, the sector keeps its default style.
     */
    private void applySliceOutline(ChartModel graph, int index)
    {
        PieChart pieChart = (PieChart)chart;
        Sector sector = pieChart.getSector(index);
        HashMap<Integer, ShapeProps> shapePropOverrides = graph.getPieProps().getSliceShapes();

        OutlineProps outlineProps = null;

        Integer key = Integer.valueOf(index);
        if (shapePropOverrides.containsKey(key) && shapePropOverrides.get(key).getOutlineProps() != null)
            outlineProps = shapePropOverrides.get(key).getOutlineProps();
        else
        {
            ChartStyle style = driver.getChartmlDoc().getChartStyle();
            if ((style != null) && (style.dataPoint != null) && (style.dataPoint.shapeProps != null)) {
                outlineProps = style.dataPoint.shapeProps.getOutlineProps();
            }
        }
        if (outlineProps == null)
            return;

        int width = (int)ChartConstants.twipsToPixels(outlineProps.getWidthTwips(), driver.getDpi());
        int color = RgbColor.WHITE_ALT.getColor();
        // Without an outline fill the border color falls back to RgbColor.WHITE_ALT.
        if (outlineProps.getFill() != null)
            color = ((Integer)getFillFactory().createFill(outlineProps.getFill())).intValue();
        // The pixel width is halved by integer division, so a 3 px outline gives 1.
        sector.setStyle(0, color, width / 2);

    }

    /**
     * Sets up data labels in two layers: series-level overrides from the pie properties win over
     * graph-level labels for layout, font, colors and format. When no label flag is on, only a
     * pie-wide format is set.
     */
    private void configureLabels(PieChart pieChart, double dpiScaleFactor, double[] values, ChartModel graph) {
        this.graphDataLabels = graph.getDataLabels();
        if (hasDataLabels(driver.getChartmlDoc())) {

            SeriesDataLabels labelOverrides = graph.getPieProps().getDataLabels();

            TextBox labelStyleTb = pieChart.setLabelStyle();
            // Best fit is read from the overrides if present, else from the graph labels. It
            // selects layout 0 with a fixed background value; every other case uses layout 1.
            if (((labelOverrides != null) && (labelOverrides.isBestFit())) || ((labelOverrides == null) && (this.graphDataLabels.isBestFit()))) {
                pieChart.setLabelLayout(0);
                labelStyleTb.setBackground(-16777216);
            } else {
                pieChart.setLabelLayout(1);
            }
            // Defaults used when neither layer names a font size or typeface.
            double labelFontSz = 10.0D;
            String labelTypeface = "Calibri";

            String sFontSz = null;
            String sTypeface = null;

            // Override text props are read first. A size or face found there blocks the
            // graph-level value below, which only fills gaps still left null.
            if ((labelOverrides != null) && (labelOverrides.hasTextProps())) {
                TextProperties ovrdTxProps = labelOverrides.resolveTextProps();
                sFontSz = ovrdTxProps.getRunProperties().getFontSize();
                if (sFontSz != null) {
                    labelFontSz = ChartConstants.parseFontSize(sFontSz);
                }
                sTypeface = ovrdTxProps.getRunProperties().getTypeface().getValue();
                if (sTypeface != null) {
                    labelTypeface = sTypeface;
                }
            }

            if ((this.graphDataLabels != null) && (this.graphDataLabels.hasTextProps())) {
                TextProperties defTxProps = this.graphDataLabels.resolveTextProps();
                if (sFontSz == null) {
                    sFontSz = defTxProps.getRunProperties().getFontSize();
                    if (sFontSz != null) {
                        labelFontSz = ChartConstants.parseFontSize(sFontSz);
                    }
                }
                if (sTypeface == null) {
                    sTypeface = defTxProps.getRunProperties().getTypeface().getValue();
                    if (sTypeface != null) {
                        labelTypeface = sTypeface;
                    }
                }
            }

            // The font size is scaled for output, e.g. a 10 pt label at scale 1.5 becomes 15.
            double fontSz = labelFontSz * dpiScaleFactor;
            labelStyleTb = pieChart.setLabelStyle(labelTypeface, fontSz);

            // Graph-level styling is applied first and the overrides after it, so where both set a
            // color the override remains.
            applyLabelStyle(pieChart, labelStyleTb, this.graphDataLabels);
            applyLabelStyle(pieChart, labelStyleTb, labelOverrides);

            // One template of placeholders is built once; per slice it may be replaced by
            // number-formatted text.
            StringBuffer dlblFormat = buildLabelFormat(labelOverrides, this.graphDataLabels);
            ChartStyle.ChartStyleSet dataLabelStyle = driver.getChartmlDoc().getChartStyle().dataLabel;

            for (int i = 0; i < values.length; i++) {
                // When the style's data label fontRef is not set, each sector gets its own text
                // box. Its font color is the pickColor color of that index, the same as the
                // slice's default fill.
                if (!(dataLabelStyle.fontRef.isSet())) {
                    TextBox tb = pieChart.getSector(i).setLabelStyle(labelTypeface, fontSz);
                    tb.setFontColor(createChartWrapper().pickColor(i, values.length));
                }
                // Each sector gets its own format string: the template or its number-formatted
                // text, prefixed with the text from getDataLabelStyleTextWithFont.
                StringBuffer format = formatLabel(this.graphDataLabels, labelOverrides, dlblFormat, values[i]);
                format.insert(0, getDataLabelStyleTextWithFont(labelOverrides));
                pieChart.getSector(i).setLabelFormat(format.toString());
            }

            // A pie-wide default format; each sector above already carries its own.
            pieChart.setLabelFormat("{value}");
        } else {
            // With labels off, the pie-wide format holds only a CDML color tag and no field
            // placeholder.
            pieChart.setLabelFormat("<*color=000000*>");
        }
    }

    /**
     * Returns a fresh buffer rather than the caller's labelFormat, so the insert at the call site
     * does not alter the shared template.
     */
    protected StringBuffer formatLabel(SeriesDataLabels props, SeriesDataLabels overrides, StringBuffer labelFormat, double value) {
        SeriesDataLabels labelProps = (overrides != null) ? overrides : props;
        // A number format replaces the label only when the built format is just the value
        // placeholder. Any category, percent or separator text disables it.
        if (labelProps.hasNumFormat() && labelFormat.toString().matches("\\{value(\\|[^}]*)?\\}")) {
            // The format code starts from the graph-level labels, and an override format replaces
            // it; labelProps only decides whether any format applies. Example: template
            // {value|2,.} becomes the literal text FormatCodeFormatter produces for this value.
            ChartElement.NumberFormatElement numFmt = (props != null) ? props.getNumFormat() : null;
            if (overrides != null && overrides.hasNumFormat()) {
                numFmt = overrides.getNumFormat();
            }
            String formatCode = numFmt.getFormatCode();
            // A null or empty format code leaves the template unchanged.
            if (!(StringUtils.isNullOrEmpty(formatCode))) {
                FormatCodeFormatter formatter = new FormatCodeFormatter(formatCode, true);
                FormatResult result = formatter.format(value);
                labelFormat = new StringBuffer(result.getText());
            }
        }
        return new StringBuffer(labelFormat);
    }

    /**
     * Applies one layer of label styling to the shared text box; a null layer or box leaves it as
     * is. Background and border come from the shape fill, with -1 passed as the border color when
     * the outline has no fill, and the font color comes from the run fill.
     */
    private void applyLabelStyle(PieChart pieChart, TextBox labelStyleTb, SeriesDataLabels labelProps) {
        if ((labelProps == null) || (labelStyleTb == null)) {
            return;
        }

        ShapeProps shapeProps = labelProps.resolveShapeProps();
        if ((shapeProps != null) && (shapeProps.getFill() != null)) {
            int backColor = ((Integer)getFillFactory().createFill(shapeProps.getFill())).intValue();
            int outlineColor = -1;
            if ((shapeProps.getOutlineProps() != null) && (shapeProps.getOutlineProps().getFill() != null)) {
                outlineColor = ((Integer)getFillFactory().createFill(shapeProps.getOutlineProps().getFill())).intValue();

                // The outline color also colors the join lines, but only for labels placed at the
                // outer end.
                if ("outEnd".equals(labelProps.getDlblPos())) {
                    pieChart.setJoinLine(Integer.valueOf(outlineColor).intValue());
                }
            }
            labelStyleTb.setBackground(backColor, outlineColor);
        }

        TextProperties textProperties = labelProps.resolveTextProps();
        if ((textProperties != null) && (textProperties.getRunProperties() != null)) {
            TextRunProperties runProps = textProperties.getRunProperties();
            BaseFill foreColorFill = runProps.getFill();
            if (foreColorFill != null) {
                int foreColor = ((Integer)getFillFactory().createFill(foreColorFill)).intValue();
                labelStyleTb.setFontColor(foreColor);
            }
        }
    }

    /**
     * Builds the label template from the show flags in fixed order: category, value, percent,
     * joined by the separator. An override that has a flag decides it even when false, so a
     * graph-level true is then ignored. Example: category and percent on, format 0.0%, en-US
     * locale gives {label}, the separator, then {percent|1,.}%.
     */
    private StringBuffer buildLabelFormat(SeriesDataLabels dlblOverrides, SeriesDataLabels dlblProps) {
        Locale locale = driver.getDocHeader().getLocale();

        // Grouping and decimal characters come from the document locale and are embedded in each
        // placeholder after the decimal count.
        DecimalFormat dfmt = (DecimalFormat)DecimalFormat.getInstance(locale);
        char decimalSeparator = dfmt.getDecimalFormatSymbols().getDecimalSeparator();
        char thousandSeparator = dfmt.getDecimalFormatSymbols().getGroupingSeparator();
        // The separator comes from the overrides whenever they exist, even if they set no label
        // flags.
        String separator = (dlblOverrides != null) ? dlblOverrides.getSeparator(true) : dlblProps.getSeparator(true);
        String numDecimalPlaces = "0";
        String numFormat = "";
        if ((dlblOverrides != null) && (dlblOverrides.getNumFormat() != null))
            numFormat = dlblOverrides.getNumFormat().getFormatCode();
        else if ((dlblProps != null) && (dlblProps.getNumFormat() != null))
            numFormat = dlblProps.getNumFormat().getFormatCode();

        // The decimal count is the number of characters between the first dot and the percent
        // sign, or after the dot when there is no percent sign. 0.00% gives 2 and #,##0.000 gives
        // 3; a dot at index 0, or no dot, leaves 0.
        if ((numFormat.indexOf('.') > 0) && (numFormat.indexOf('%') > 0)) {
            String subStr = numFormat.substring(numFormat.indexOf('.') + 1, numFormat.indexOf('%'));
            int decimalPlaces = subStr.length();
            numDecimalPlaces = Integer.toString(decimalPlaces);
        }
        else if (numFormat.indexOf('.') > 0) {
            String subStr = numFormat.substring(numFormat.indexOf('.') + 1);
            int decimalPlaces = subStr.length();
            numDecimalPlaces = Integer.toString(decimalPlaces);
        }
        StringBuffer dlblFormat = new StringBuffer();
        // valBefore records that a part was written, so separators go only between parts. It is
        // still false at the category step, so nothing precedes the first part.
        boolean valBefore = false;
        if ((dlblOverrides != null) && (dlblOverrides.hasShowCatName())) {
            if (dlblOverrides.isShowCatName()) {
                if (valBefore) {
                    dlblFormat.append(separator);
                }
                dlblFormat.append("{label}");
                valBefore = true;
            }
        } else if ((dlblProps != null) && (dlblProps.hasShowCatName()) && (dlblProps.isShowCatName())) {
            if (valBefore) {
                dlblFormat.append(separator);
            }
            dlblFormat.append("{label}");
            valBefore = true;
        }

        if ((dlblOverrides != null) && (dlblOverrides.hasShowValue())) {
            if (dlblOverrides.isShowValue()) {
                if (valBefore) {
                    dlblFormat.append(separator);
                }
                dlblFormat.append("{value|" + numDecimalPlaces + thousandSeparator + decimalSeparator + "}");

                valBefore = true;
            }
        } else if ((dlblProps != null) && (dlblProps.hasShowValue()) && (dlblProps.isShowValue())) {
            if (valBefore) {
                dlblFormat.append(separator);
            }
            dlblFormat.append("{value|" + numDecimalPlaces + thousandSeparator + decimalSeparator + "}");

            valBefore = true;
        }

        if ((dlblOverrides != null) && (dlblOverrides.hasShowPercent())) {
            if (dlblOverrides.isShowPercent()) {
                if (valBefore) {
                    dlblFormat.append(separator);
                }
                dlblFormat.append("{percent|" + numDecimalPlaces + thousandSeparator + decimalSeparator + "}%");
            }
        } else if ((dlblProps != null) && (dlblProps.hasShowPercent()) && (dlblProps.isShowPercent())) {
            if (valBefore) {
                dlblFormat.append(separator);
            }
            dlblFormat.append("{percent|" + numDecimalPlaces + thousandSeparator + decimalSeparator + "}%");
        }

        return dlblFormat;
    }

    /**
     * A deleted series-level label set turns labels off, and any series-level show flag turns them
     * on. Otherwise the graph-level value, percent or category flags decide. A series-level flag
     * set to false does not stop a graph-level true.
     */
    private static boolean hasDataLabels(ChartElement chartml) {
        ChartModel graph = chartml.getGraphs().get(0);
        SeriesDataLabels graphDlbls = graph.getDataLabels();
        SeriesDataLabels serDlbls = graph.getPieProps().getDataLabels();

        if ((graphDlbls == null) && (serDlbls == null))
            return false;

        if (serDlbls != null) {
            if ((serDlbls.hasDeleted()) && (serDlbls.isDeleted()))
                return false;

            if ((serDlbls.hasShowValue()) && (serDlbls.isShowValue()))
                return true;

            if ((serDlbls.hasShowPercent()) && (serDlbls.isShowPercent()))
                return true;

            if ((serDlbls.hasShowCatName()) && (serDlbls.isShowCatName())) {
                return true;
            }
        }

        if (graphDlbls != null) {
            if ((graphDlbls.hasShowValue()) && (graphDlbls.isShowValue()))
                return true;

            if ((graphDlbls.hasShowPercent()) && (graphDlbls.isShowPercent()))
                return true;

            if ((graphDlbls.hasShowCatName()) && (graphDlbls.isShowCatName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void finishChart() {
        PieChart pieChart = (PieChart) chart;
        ChartElement chartml = driver.getChartmlDoc();
        int dpi = driver.getDpi();

        int chartWidthPx = driver.getChartWidthPx();
        int chartHeightPx = driver.getChartHeightPx();

        // Fixed inch sizes converted at the driver's dpi: the room reserved for outside labels and
        // the plot area margin.
        int maxLabelSize = (int) ChartConstants.inchesToPixels(0.20833333333333334, dpi);
        int paMarPx = (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi);

        int paLeftPx;
        int paTopPx;
        int paWidthPx;
        int paHeightPx;
        if (chartml.hasPlotAreaLayout())
        {
            double paLeftXPct = chartml.getPlotAreaLayout().getLeftPercent();
            double paTopYPct = chartml.getPlotAreaLayout().getTopPercent();
            double paWidthPct = chartml.getPlotAreaLayout().getWidthPercent();
            double paHeightPct = chartml.getPlotAreaLayout().getHeightPercent();

            // The percentages are fractions: a 400 px wide chart with left 0.1 puts the plot area
            // at x 40.
            paLeftPx = (int)(pieChart.getWidth() * paLeftXPct);
            paTopPx = (int)(pieChart.getHeight() * paTopYPct);
            paWidthPx = (int)(pieChart.getWidth() * paWidthPct);
            paHeightPx = (int)(pieChart.getHeight() * paHeightPct);

            // In this branch the legend is only moved, not subtracted, so the plot area keeps its
            // given size.
            if ((driver.hasLegend()) && (!driver.getLegendSettings().isOverlay()))
            {
                Margins legendPaddingOffsets = computeLegendOffsets();

                // Margins are built as right, left, top, bottom, the same order as in the
                // automatic branch below.
                Margins plotAreaMargins = new Margins(chartWidthPx - paMarPx,
                        paLeftPx,
                        paTopPx,
                        chartHeightPx - paMarPx);
                plotAreaMargins = plotAreaMargins.combine(legendPaddingOffsets);
                positionLegend(plotAreaMargins);
            }
        }
        else
        {
            paLeftPx = paMarPx;
            paTopPx = paMarPx;
            int paRightPx = chartWidthPx - paMarPx;
            int paBotPx = chartHeightPx - paMarPx;

            if ((driver.hasTitle()) && (!driver.getTitleState().isOverlay()))
            {
                // A title that is not overlaid pushes the plot down by a small gap plus the title
                // box height.
                paTopPx += (int)ChartConstants.inchesToPixels(0.0625, dpi);
                paTopPx += driver.getTitleState().getTitleBox().getHeight();
            }
            if (driver.hasLegend())
            {
                Margins legendPaddingOffsets = computeLegendOffsets();

                // Left and top offsets are positive, right and bottom negative, so adding all four
                // shrinks the box only on the legend's side.
                paBotPx = (int)(paBotPx + legendPaddingOffsets.bottom);
                paTopPx = (int)(paTopPx + legendPaddingOffsets.top);
                paRightPx = (int)(paRightPx + legendPaddingOffsets.right);
                paLeftPx = (int)(paLeftPx + legendPaddingOffsets.left);

                positionLegend(new Margins(paRightPx, paLeftPx, paTopPx, paBotPx));
            }

            // Outside labels reserve maxLabelSize on every side. Inside labels need no room and
            // get their offset in applyLabelLayout.
            if ((hasDataLabels(chartml)) && (isOutsideLabel()))
            {
                paLeftPx += maxLabelSize;
                paTopPx += maxLabelSize;
                paRightPx -= maxLabelSize;
                paBotPx -= maxLabelSize;
            }

            paWidthPx = paRightPx - paLeftPx;
            paHeightPx = paBotPx - paTopPx;
        }

        // The pie is centered in the plot box and fits its shorter side: a 300 by 200 box gives
        // radius 100.
        int centerX = paLeftPx + paWidthPx / 2;
        int centerY = paTopPx + paHeightPx / 2;
        int outerRadius = Math.min(paWidthPx, paHeightPx) / 2;
        int explodeRadius = 0;
        // The hole scale defaults to half the radius unless the pie props give a positive hole
        // size in percent.
        double holeScale = 0.5D;

        if (this.graphProps.getHoleSize() > 0.0D) {
            holeScale = this.graphProps.getHoleSize() / 100.0D;
        }
        ChartModel graph = chartml.getGraphs().get(0);

        // An explosion e in percent gives an offset of r / (1 + 100/e): 25 percent on radius 100
        // gives 100 / 5 = 20. The hole scale is then taken from the hole size even when that is 0.
        if (graph.getPieProps().getExplosion() > 0) {
            double explosion = graph.getPieProps().getExplosion() / 100.0D;
            explodeRadius = (int) (outerRadius / (1.0D + 1.0D / explosion));
            pieChart.setExplode(-1, explodeRadius);
            holeScale = graph.getPieProps().getHoleSize() / 100.0D;
        }

        int donutHoleRadius = (int) (outerRadius * holeScale);

        PieChartProps.SliceStyle donutProps = chartml.getDonutProps();
        // The explode offset is subtracted so exploded sectors stay inside the outer radius.
        int chartRadius = outerRadius - explodeRadius;
        if (donutProps == null) {
            pieChart.setPieSize(centerX, centerY, chartRadius);
        } else {
            // For a donut both radii shrink. Outer 100, explode 20 and scale 0.5 give an inner
            // radius of 50 - 10 = 40 and an outer radius of 80.
            int hole = donutHoleRadius - (int) (explodeRadius * holeScale);
            int explode = outerRadius - explodeRadius;
            pieChart.setDonutSize(centerX, centerY, hole, explode);
        }

        // plotBounds spans from the plot area's top-left corner across the full pie diameter.
        // Slices are recolored next so override fills are created against these bounds.
        this.plotBounds = new Rectangle2D.Double();
        this.plotBounds.x = paLeftPx;
        this.plotBounds.y = paTopPx;
        this.plotBounds.height = (this.plotBounds.width = (outerRadius * 2));

        for (int index = 0; index < this.sliceValues.length; index++) {
            applySliceColor(graph, index);
        }

        // Inside labels get their inward offset only when labels are shown at all.
        if ((hasDataLabels(chartml)) && (!isOutsideLabel()))
            applyLabelLayout(maxLabelSize, chartRadius);
    }

    /**
     * Moves only a right-side legend, to the plot area's right edge plus half the standard margin,
     * keeping its top. Legends at other positions stay where they are.
     */
    private void positionLegend(Margins legendMargins)
    {
        if ("r".equals(driver.getLegendSettings().getPosition()))
        {
            int legendPadding = (int)ChartConstants.inchesToPixels(0.14583333333333334, driver.getDpi()) / 2;
            pieChart.getLegend().setPos((int)(legendMargins.right + legendPadding), pieChart.getLegend().getTopY());
        }
    }

    /**
     * Returns signed margins for a legend that takes space. Left and top grow by the legend width
     * or height plus a gap, while right and bottom get the same amount negated. An overlaid legend
     * gives all zeros. For OVERRIDDEN the side comes from getLegendPosition.
     */
    private Margins computeLegendOffsets()
    {
        Margins legendPaddingOffsets = new Margins();
        if (!driver.getLegendSettings().isOverlay())
        {
            int lgdMarPx = (int)ChartConstants.inchesToPixels(0.07291666666666667, driver.getDpi());

            ChartDirectorRenderer.LegendSettings lgd = driver.getLegendSettings();
            String effectivePos = "";
            if ("OVERRIDDEN".equals(lgd.getPosition()))
            {
                effectivePos = getLegendPosition(lgd);
            }
            if (("l".equals(lgd.getPosition())) || ("l".equals(effectivePos)))
            {
                legendPaddingOffsets.left += lgdMarPx + pieChart.getLegend().getWidth();
            }
            else if (("t".equals(lgd.getPosition())) || ("t".equals(effectivePos)))
            {
                legendPaddingOffsets.top += lgdMarPx + pieChart.getLegend().getHeight();
            }
            else if (("r".equals(lgd.getPosition())) || ("r".equals(effectivePos)))
            {
                legendPaddingOffsets.right -= lgdMarPx + pieChart.getLegend().getWidth();
            }
            else if (("b".equals(lgd.getPosition())) || ("b".equals(effectivePos)))
            {
                legendPaddingOffsets.bottom = -(lgdMarPx + pieChart.getLegend().getHeight());
            }

        }

        return legendPaddingOffsets;
    }

    /**
     * Moves inside labels in from the perimeter: centered labels by half the radius and inside-end
     * labels by the reserved label size. Other positions keep the layout set in configureLabels.
     */
    private void applyLabelLayout(int maxLabelSize, int chartRadius) {
        DataLabelsProps labelLayout = graphProps.getSeriesLabels();
        switch(labelLayout.getPosition()){
            case CTR:
                pieChart.setLabelLayout(1, -chartRadius / 2);
                break;
            case INEND:
                pieChart.setLabelLayout(1, -maxLabelSize);
                break;
            default:
                break;
        }
    }

    /**
     * Labels count as outside when no label position is known, or when it is outside end or best
     * fit. These are the cases that reserve room in finishChart.
     */
    private boolean isOutsideLabel(){
        if (graphProps == null || graphProps.getSeriesLabels() == null)
            return true;

        DataLabelsProps.DataLabelPosition type = graphProps.getSeriesLabels().getPosition();
        return type == DataLabelsProps.DataLabelPosition.OUTEND || type == DataLabelsProps.DataLabelPosition.BESTFIT;
    }
}
