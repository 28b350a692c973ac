/*
 * Builds ChartDirector layers for the XY chart types named in the static list, with one
 * ChartDriver subclass per chart model chosen by chart type in create. A DriverList gathers the
 * drivers that share one XYChartDriver and lays them out in list order, and subclasses supply
 * layout, render, update and reset. The static helpers are shared by the subclasses: markers may
 * write picture files into the base driver's file list, date category values become either numeric
 * layer x data or formatted labels, and date axes get a start, an end and tick increments in
 * seconds.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.DataSet;
import ChartDirector.Layer;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.io.File;
import java.io.IOException;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.chartml.plot.ChartModel;
import net.evsavo.chart.chartml.plot.MarkerProps;
import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.env.ChartImageUtils;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.number.FormatResult;
import net.evsavo.format.number.FormatCodeFormatter;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;

import org.apache.commons.io.FileUtils;

/**
 * Base driver to set up the graphs to be rendered.
 */
public abstract class ChartDriver {
    /**
     * The chart model whose chart type selected this subclass in create.
     */
    protected ChartModel graph;

    /**
     * Shared by every driver of one chart; it supplies the dpi, collects temporary marker files
     * and receives the auto scale unit set in parseXDates.
     */
    protected XYChartDriver baseDriver;


    /**
     * Holds the same eight chart type names that create dispatches on, so isSupported returning
     * true means create will not throw for that type.
     */
    private static final ArrayList supportedCharts = new ArrayList();

    public static Log logger = Log.getLogger(ChartDriver.class);

    static {
        supportedCharts.add("barChart");
        supportedCharts.add("lineChart");
        supportedCharts.add("areaChart");
        supportedCharts.add("scatterChart");
        supportedCharts.add("bubbleChart");
        supportedCharts.add("radarChart");
        supportedCharts.add("stockChart");
        supportedCharts.add("surfaceChart");
    }

    public static boolean isSupported(String graph) {
        return supportedCharts.contains(graph);
    }

    /**
     * Line, radar and stock charts share LineChartBuilder, area and surface share AreaGraphDriver,
     * and scatter and bubble share SeriesChartBuilder; any other type, including null, throws.
     */
    public static ChartDriver create(ChartModel graph, XYChartDriver baseDriver) throws IllegalArgumentException {
        if ("barChart".equals(graph.getChartType()))
            return new BarChart(graph, baseDriver);
        if ("lineChart".equals(graph.getChartType()) || "radarChart".equals(graph.getChartType()) || "stockChart".equals(graph.getChartType()))
            return new LineChartBuilder(graph, baseDriver);
        if ("areaChart".equals(graph.getChartType()) || "surfaceChart".equals(graph.getChartType()))
            return new AreaGraphDriver(graph, baseDriver);
        if ("scatterChart".equals(graph.getChartType()) || "bubbleChart".equals(graph.getChartType()))
            return new SeriesChartBuilder(graph, baseDriver);

        throw new IllegalArgumentException("Not a supported chart element.");
    }

    /**
     * Drivers are kept in the order added, and that order is the index each one receives in
     * layout.
     */
    public static class DriverList {
        ArrayList drivers = new ArrayList();

        public void addDriver(ChartModel graph, XYChartDriver baseDriver) throws IllegalArgumentException {
            drivers.add(create(graph, baseDriver));
        }

        public ChartDriver getDriver(int i) {
            return (ChartDriver) drivers.get(i);
        }

        public int size() {
            return drivers.size();
        }


        /**
         * Each driver is passed its position in the list, so the first added is laid out with 0.
         */
        public void layoutAll() {
            for (int ii = 0; ii < drivers.size(); ii++) {
                ((ChartDriver) drivers.get(ii)).layout(ii);
            }
        }
    }

    protected ChartDriver(ChartModel graph, XYChartDriver baseDriver) {
        this.graph = graph;
        this.baseDriver = baseDriver;
    }

    /**
     * Add a marker to the graph element.
     *
     * @throws net.evsavo.format.TemplateParseException if a picture marker could not be written to disk.
     */
    protected void applyMarker(ChartElement chartml, int iSeries, DataSet dataset, int defMarkerColor) throws TemplateParseException {
        // With no line properties, or no symbol set on the marker, the series keeps
        // ChartDirector's default symbol.
        MarkerProps lineProps = graph.getLineProps() == null ? null : graph.getLineProps().getMarkerProps(iSeries, -1);
        if (lineProps == null || lineProps.getSymbol() == null)
            return;

        // Marker sizes are given in points and are converted to pixels at the base driver's dpi.
        int dpi = baseDriver.getBaseDriver().getDpi();

        // marker color comes from the marker's shape properties, if set.
        RgbColor clr1 = lineProps.getShapeProps() == null ? null : lineProps.getShapeProps().getColor(chartml.getRoot().getColorMap());
        // A marker whose shape properties have no color falls back to the color passed in by the
        // caller.
        int color = clr1 == null ? defMarkerColor : clr1.getChartDirectorColor();
        if (!lineProps.getSymbol().equals("picture")) {
            int symbol = lineProps.getSymbolCode();
            if (symbol != -1) {
                // Point size is scaled by dpi over 72; for example, size 7 at 144 dpi gives a 14
                // pixel symbol. A symbol code of -1 sets no symbol at all.
                dataset.setDataSymbol(symbol, lineProps.getSize() * dpi / 72,
                        color, -16777216);
            }
            // Returning here keeps non-picture markers off the temporary file path below.
            return;
        }

        // picture marker: write the image to a temp file and use it as the symbol.
        try {
            DocHeader.PictData pict = chartml.getPicture(lineProps.getPictureRId());
            ImageInfo info = ImageHandler.readBitmapHeader(pict.getData(), pict.getType());
            // Scales the picture from its own resolution to the render dpi, taking 96 when the
            // header reports none; a 96 dpi image at 192 dpi scales by 2.0.
            FullImage bm = ImageHandler.transformBitmap(pict.getData(), pict.getType(),
                    ((float) dpi) / (info.getDpiX() <= 0 ? 96 : info.getDpiX()),
                    ((float) dpi) / (info.getDpiY() <= 0 ? 96 : info.getDpiY()), 0, 0, 0, 0, false, false, 0);

            File img = File.createTempFile("Marker_", "." + HtmlImage.typeToStr(pict.getType()));
            FileUtils.writeByteArrayToFile(img, bm.getData());
            // The temporary file is registered on the base driver because ChartDirector reads the
            // symbol from that path later, during rendering.
            baseDriver.files.add(img);
            String tempName = img.getAbsolutePath();
            dataset.setDataSymbol2(tempName);
        } catch (IOException ex) {
            // Failing to write the marker image aborts the chart as a template error rather than
            // leaving the series without a symbol.
            throw new TemplateParseException("Could not copy chart marker to disk.", ex, 3);
        }
    }

    /**
     * Parse the X dates for a set of series/data.
     */
    protected static EvsavoDateTime[] parseXDates(ChartDriver driver, XYChart c1, Layer layer, ChartElement chartml, ArrayList xVals) {
        // Continuous date axes plot the dates as numeric x positions on the layer; otherwise they
        // become category labels on the x axis.
        boolean isContinuous = chartml.getPlotArea().getPrimaryCategoryAxis().isDateContiguous();

        EvsavoDateTime[] xValsDateArr = new EvsavoDateTime[xVals.size()];
        // Every raw x value must parse to a date; the result array keeps the order of xVals.
        for (int i = 0; i < xVals.size(); i++)
            xValsDateArr[i] = (EvsavoDateTime) EvsavoWrapper.unbox(EvsavoDateTime.parse(xVals.get(i)));

        // A single value always takes the label path, even on a continuous axis. An empty list
        // takes the continuous path.
        if (isContinuous && xVals.size() != 1) {
            ChartImageUtils.setLayerXData(layer, xValsDateArr);
            if (xValsDateArr.length > 1 && (driver instanceof BarChart)) {
                // For bar charts the smallest gap between neighbouring dates, as a fraction of the
                // whole range, sets the auto scale unit. With dates on days 1, 2 and 4 the
                // shortest gap is 1 day over a 3 day range, giving about 0.333.
                long shortest = Long.MAX_VALUE;
                for (int i = 0; i < xValsDateArr.length - 1; i++) {
                    EvsavoDateTime d0 = xValsDateArr[i];
                    EvsavoDateTime d1 = xValsDateArr[i + 1];
                    long dist = d1.getDateIgnoreOffset().getTime() - d0.getDateIgnoreOffset().getTime();
                    if (dist < shortest)
                        shortest = dist;
                }
                long range = xValsDateArr[xValsDateArr.length - 1].getDateIgnoreOffset().getTime() - xValsDateArr[0].getDateIgnoreOffset().getTime();
                double percentage = (double) shortest / (double) range;
                driver.baseDriver.setAutoScaleUnit(percentage);
            }
        } else {
            // check for date axis - if not continuous, then we use the numFmt to do the conversion
            if (chartml.getPlotArea().getPrimaryCategoryAxis().hasNumberFormat()) {
                String formatCode = chartml.getPlotArea().getPrimaryCategoryAxis().getNumberFormat().getFormatCode();
                FormatCodeFormatter formatCodeParser = new FormatCodeFormatter(formatCode);
                String[] dateLabels = new String[xValsDateArr.length];
                for (int i = 0; i < xValsDateArr.length; i++) {
                    FormatResult formatResult = formatCodeParser.format(xValsDateArr[i].getDateIgnoreOffset());
                    String colorPart = "";
                    if (formatResult.getColorValue() != null)
                        colorPart = "<*color= " + formatResult.getColorValue() + "*>";
                    dateLabels[i] = colorPart + formatResult.getText();
                }

                c1.xAxis().setLabels(dateLabels);
            } else
                ChartImageUtils.setXAxisLabels(c1, xValsDateArr);
        }

        // Callers receive the parsed dates, which are used again to build the date axis scale.
        return xValsDateArr;
    }

    /**
     * Add the "dates (non-continguous)" to the chart axis.
     *
     * @param chart   the chart whose x axis is set.
     * @param indAx   the source axis being processed.
     * @param dates   the date values being applied.
     */
    protected static void setDateAxis(XYChart chart, ChartAxis indAx, EvsavoDateTime[] dates) {
        // With no dates the axis gets an empty label list and no scale.
        if (dates.length == 0) {
            chart.xAxis().setLabels(new String[0]);
            return;
        }

        EvsavoDateTime dStart;
        EvsavoDateTime dEnd;

        // With no bounds the dates are sorted in place, so the caller's array is reordered.
        if (!indAx.hasMin() && !indAx.hasMax()) {
            Arrays.sort(dates);
            TemporalAmount step = ChartConstants.chooseTimeUnitFor(indAx, dates.length - 1, dates);
            dStart = dates[0];
            // With no axis bounds the scale runs from the earliest date to one step past the latest.
            dEnd = dates[dates.length - 1].plus(step);
        } else if (indAx.hasMin() && indAx.hasMax()) {
            dStart = EvsavoDateTime.fromExcelDatetime(indAx.getMin().doubleValue(), true);
            dEnd = EvsavoDateTime.fromExcelDatetime(indAx.getMax().doubleValue(), true);
        } else if (indAx.hasMin()) {
            // With only a minimum, the end lies past the last date by the same gap that separates
            // the minimum from the first date; a minimum two days before the first date puts the
            // end two days after the last.
            dStart = EvsavoDateTime.fromExcelDatetime(indAx.getMin().doubleValue(), true);
            Calendar cStart = new GregorianCalendar();
            cStart.setTime(dStart.getDateIgnoreOffset());
            Calendar cFirst = new GregorianCalendar();
            cFirst.setTime(dates[0].getDateIgnoreOffset());
            long diff = cFirst.getTimeInMillis() - cStart.getTimeInMillis();
            Calendar cEnd = new GregorianCalendar();
            cEnd.setTime(dates[dates.length - 1].getDateIgnoreOffset());
            cEnd.add(Calendar.SECOND, (int) (diff / 1000));
            dEnd = new EvsavoDateTime(cEnd);
        } else {
            // With only a maximum, the offset from the maximum to dates[0] is applied to the last
            // date to get the start.
            dEnd = EvsavoDateTime.fromExcelDatetime(indAx.getMax().doubleValue(), true);
            Calendar cEnd = new GregorianCalendar();
            cEnd.setTime(dEnd.getDateIgnoreOffset());
            Calendar cLast = new GregorianCalendar();
            cLast.setTime(dates[0].getDateIgnoreOffset());
            long diff = cLast.getTimeInMillis() - cEnd.getTimeInMillis();
            Calendar cStart = new GregorianCalendar();
            cStart.setTime(dates[dates.length - 1].getDateIgnoreOffset());
            cStart.add(Calendar.SECOND, (int) (diff / 1000));
            dStart = new EvsavoDateTime(cStart);
        }

        double majorInc = 0;
        String majorTimeUnit;
        int majorUnit = 1;
        // An explicit major unit uses the axis's own time unit. Otherwise one is chosen from the
        // span and the date count, and it is written back onto the axis.
        if (indAx.hasMajorUnit()) {
            majorTimeUnit = indAx.getMajorTimeUnit();
            majorUnit = (int) indAx.getMajorUnit().doubleValue();
        } else {
            majorTimeUnit = ChartConstants.unitForSpan(dStart, dEnd, dates.length);
            indAx.setMajorTimeUnit(majorTimeUnit);
        }
        // The increment in seconds is the unit count times the matching UNIT_SECONDS entry; a unit
        // name with no match leaves it at 0.
        for (int ii = 0; ii < ChartConstants.UNIT_NAMES.length; ii++)
            if (ChartConstants.UNIT_NAMES[ii].equals(majorTimeUnit)) {
                majorInc = majorUnit * ChartConstants.UNIT_SECONDS[ii];
                break;
            }

        double minorInc = 0;
        // The minor tick defaults to one month unless the axis has a base time unit, and then its
        // minor unit count is applied when present.
        String minorTimeUnit = "months";
        int minorUnit = 1;
        if (indAx.hasBaseTimeUnit()) {
            minorTimeUnit = indAx.getBaseTimeUnit();
            if (indAx.getMinorUnit() != null)
                minorUnit = (int) indAx.getMinorUnit().doubleValue();
        }
        for (int ii = 0; ii < ChartConstants.UNIT_NAMES.length; ii++)
            if (ChartConstants.UNIT_NAMES[ii].equals(minorTimeUnit)) {
                minorInc = minorUnit * ChartConstants.UNIT_SECONDS[ii];
                break;
            }

        // Both increments are in seconds, matching the UNIT_SECONDS table.
        ChartImageUtils.setAxisDateScale(chart.xAxis(), dStart, dEnd, majorInc, minorInc);
    }

    /**
     * Parse a number with an optional time unit suffix.
     *
     * @return the number multiplied by the unit's multiplier, or null if it is not numeric.
     */
    public static Double parseUnitNumber(String num) {
        // The first entry in UNIT_NAMES that the string ends with is stripped and its UNIT_SECONDS
        // value used as the multiplier. A plain "12" gives 12.0, and a string left non-numeric
        // after stripping gives null.
        try {
            long multiplyBy = 1;
            int ii;
            for (ii = 0; ii < ChartConstants.UNIT_NAMES.length; ii++)
                if (num.endsWith(ChartConstants.UNIT_NAMES[ii])) {
                    multiplyBy = ChartConstants.UNIT_SECONDS[ii];
                    num = num.substring(0, num.length() - ChartConstants.UNIT_NAMES[ii].length());
                    break;
                }

            if (!NumberUtils.isNumeric(num))
                return null;

            return (new Double(Double.parseDouble(num) * multiplyBy));
        } catch (NumberFormatException e) {
            DebugException2.breakIfDebug();
            return null;
        }
    }

    /**
     * Receives the driver's position from DriverList.layoutAll.
     */
    abstract public void layout(int ii);

    abstract public void render() throws TemplateParseException;

    abstract public void update();

    abstract public void reset();

    /**
     * Handle setting a data label for the chart - handles "ctr" (center), etc. positioning.
     *
     * @return the text box to use. If null, there is no data label.
     */
    protected static TextBox createDataLabel(SeriesDataLabels dlblProps, Layer layer, double dpiScaleFactor, boolean isBarOrientation) {
        // data label
        if (dlblProps == null || dlblProps.isAnyShown() == false)
            return null;

        // Used unless the resolved text properties give a font size or typeface.
        double dlblFontSz = 10;
        String dlblTypeface = "Calibri";
        String sFontSz = null, sTypeface = null;
        if (dlblProps.hasTextProps()) {
            TextProperties textProps = dlblProps.resolveTextProps();

            if (sFontSz == null) {
                sFontSz = textProps.getRunProperties().getFontSize();
                if (sFontSz != null)
                    dlblFontSz = ChartConstants.parseFontSize(sFontSz);
            }

            if (sTypeface == null) {
                sTypeface = textProps.getRunProperties().getTypeface().getValue();
                if (sTypeface != null)
                    dlblTypeface = sTypeface;
            }
        }

        TextBox tbDataLabel;
        boolean isOutEndDlbl = false;
        // Each position other than outEnd styles per-point labels, and some of them also set an
        // alignment; any value not listed is treated as outEnd.
        if ("ctr".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(5);
        } else if ("inBase".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            if (isBarOrientation)
                tbDataLabel.setAlignment(4);
            else
                tbDataLabel.setAlignment(2);
        } else if ("inEnd".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
        } else if ("l".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(6);
        } else if ("r".equals(dlblProps.getDlblPos())) {
            tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            tbDataLabel.setAlignment(4);
        } else {
            // assume "outEnd"
            isOutEndDlbl = true;
            if (isBarOrientation) {
                // Bar-oriented outEnd labels use the layer's aggregate label style, and the
                // matching aggregate format is set below.
                tbDataLabel = layer.setAggregateLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            } else {
                tbDataLabel = layer.setDataLabelStyle(dlblTypeface, dlblFontSz * dpiScaleFactor);
            }
        }

        // The enabled parts are joined by the separator in the order series name, category, value,
        // percent; showing series name and value with ", " gives "{dataSetName}, {value}". Percent
        // is shown with no decimal places.
        StringBuffer dlblFormat = new StringBuffer();
        String separator = dlblProps.getSeparator(false);
        boolean valBefore = false;
        if (dlblProps.hasShowSerName() && dlblProps.isShowSerName()) {
            dlblFormat.append("{dataSetName}");
            valBefore = true;
        }
        if (dlblProps.hasShowCatName() && dlblProps.isShowCatName()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append("{xLabel}");
            valBefore = true;
        }
        if (dlblProps.hasShowValue() && dlblProps.isShowValue()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append("{value}");
            valBefore = true;
        }
        if (dlblProps.hasShowPercent() && dlblProps.isShowPercent()) {
            if (valBefore)
                dlblFormat.append(separator);
            dlblFormat.append("{percent|0}%");
        }

        // The format must go to the same label kind whose style was set above, aggregate or
        // per-point.
        if (isBarOrientation && isOutEndDlbl)
            layer.setAggregateLabelFormat(dlblFormat.toString());
        else
            layer.setDataLabelFormat(dlblFormat.toString());

        return tbDataLabel;
    }

}
