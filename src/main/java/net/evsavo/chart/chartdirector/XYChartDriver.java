/*
 * Builds a ChartDirector XYChart from a chart markup document in two phases. prepareChart maps the
 * document's primary and secondary value and category axes onto the chart's left, right, bottom
 * and top axes, swapping them when any graph has bar direction "bar". It then styles axes,
 * gridlines and titles, renders each layer driver, and stacks the layers that those drivers
 * registered through addLayer, addBarLayer and addReversedBarLayer. finishChart places the plot
 * area, lays out the axes, rewrites tick labels through format codes, shortens or limits long
 * bottom-axis labels, widens margins, packs the plot area and then updates each layer driver.
 * createChart must run first, because both phases use the chart and label measurer it creates.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.Axis;
import ChartDirector.BarLayer;
import ChartDirector.BaseChart;
import ChartDirector.Layer;
import ChartDirector.PlotArea;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import net.evsavo.chart.ChartColor;
import net.evsavo.chart.chartml.ChartAxis;
import net.evsavo.chart.chartml.ChartElement;
import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.ChartTypeMaps;
import net.evsavo.chart.chartml.GridlineStyles;
import net.evsavo.chart.chartml.plot.ChartModel;
import net.evsavo.env.Log;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.number.FormatResult;
import net.evsavo.format.number.FormatCodeFormatter;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.BodyProperties;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.datetime.EvsavoDateTime;

public class XYChartDriver extends CDChartDriver {

  /**
   * Shared logger: it records failures of the bodyPr lookup in fixAxisTitleRotation and, at debug
   * level, font-name rewrites in styleAxisLabels.
   */
  public static Log log = Log.getLogger(XYChartDriver.class);

  /**
   * Record whether the bottom (x) and left (y) axes show tick labels. styleAxisLabels sets them,
   * and layoutPlotArea reads them to pick the smaller automatic margin.
   */
  private ValueLabelState xValueLabels = new ValueLabelState();
  private ValueLabelState yValueLabels = new ValueLabelState();

  /**
   * Holds one driver per supported graph, added in prepareChart. Their render, update and reset
   * methods are called in list order.
   */
  private ChartDriver.DriverList layers = new ChartDriver.DriverList();
  /**
   * Filled by addLayer while the layer drivers render. Entries with no layer are dropped, and the
   * rest are sorted by order before they are moved back.
   */
  private java.util.ArrayList<OrderedLayer> orderedLayers = new java.util.ArrayList<OrderedLayer>();
  /**
   * Bar layers in the order they were added. In bar orientation, computeMargins reads the first of
   * them, so at least one must have been registered.
   */
  private java.util.ArrayList<BarLayer> barLayers = new java.util.ArrayList<BarLayer>();
  private java.util.ArrayList<BarLayer> reversedBarLayers = new java.util.ArrayList<BarLayer>();
  /**
   * Both set by the layer drivers. setContinuousXAxis pads a date axis by half of autoScaleUnit on
   * each side when there is more than one series.
   */
  private int seriesCount = 0;
  private double autoScaleUnit = 0;
  private boolean percentStacked;
  /**
   * Passed negated as the second FormatCodeFormatter argument when the y axes are formatted.
   */
  private boolean labelsWrapped;

  private GridlineStyles gridProps = new GridlineStyles();

  /**
   * Colours passed to both setPlotArea calls. prepareChart replaces plotBackgroundColor with the
   * document's plot-area fill when that fill is present.
   */
  int plotBackgroundColor = 0xFFFFFF;
  int plotBorderColor = 0xFFFFFFFF;
  int plotLineColor = 0xFF000000;
  int axisColor = 0x868686;
  int tickColor = 0xFF000000;

  /**
   * The bottom axis label style box that styleAxisLabels returns. finishChart gives it a
   * truncation width when the x labels may wrap; it stays null when the bottom axis has no text or
   * run properties.
   */
  private TextBox bottomAxisLabelBox;

  /**
   * Created in createChart together with the chart. It measures label text in pixels and gives the
   * plot rectangle used when packing.
   */
  private ChartSizeMeasurer labelMeasurer;


  public XYChartDriver(ChartDirectorRenderer baseDriver) {
    super(baseDriver);
  }

  /**
   * Set in prepareChart. Once that method returns, left and bottom are non-null, because it throws
   * otherwise. Right and top may be null, and each use of them checks.
   */
  private ChartAxis leftAxisProps, bottomAxisProps, topAxisProps, rightAxisProps;

  protected ChartAxis getBottomAxisProps() {
    return bottomAxisProps;
  }

  @Override
  public BaseChart createChart(int width, int height) {
    // The chart and the measurer are replaced together, so a second call starts from a fresh
    // chart.
    chart = new XYChart(width, height);
    labelMeasurer = new ChartSizeMeasurer(this, driver.getChartmlDoc());
    return chart;
  }

  @Override
  protected void prepareChart() throws TemplateParseException {
    XYChart xyChart = (XYChart) chart;
    ChartElement chartml = driver.getChartmlDoc();
    // The fill factory returns an Integer colour here, and the cast depends on that.
    if (chartml.hasPlotAreaFill())
      plotBackgroundColor = (Integer) getFillFactory().createFill(chartml.getPlotAreaFill());

    // Provisional plot area with only the colours. layoutPlotArea sets the real position and size
    // later.
    xyChart.setPlotArea(-1, -1, -1, -1, plotBackgroundColor, plotBorderColor, plotLineColor, axisColor, tickColor);

    boolean hasLineLayer = false;
    // Graphs whose type isChartDriver.isSupported rejects are skipped, so layers can be shorter
    // than the graph list.
    for (Object o1 : chartml.getGraphs()) {
      ChartModel graph = (ChartModel) o1;
      if (!ChartDriver.isSupported(graph.getChartType()))
        continue;
      layers.addDriver(graph, this);
      if (!hasLineLayer) {
        if (layers.getDriver(layers.size() - 1) instanceof LineChartBuilder)
          hasLineLayer = true;
      }
    }
    layers.layoutAll();

    // Supplies a default title when a title is enabled but has no text. With exactly one point,
    // the title becomes the first series title and is no longer an overlay; if that series title
    // is null, the title stays unset. Any other point count gets a placeholder title.
    if (driver.hasTitle()) {
      String chartTitleCdml = driver.getTitleState().getText();
      if (chartTitleCdml == null) {
        if (datasets.getPointCount() == 1) {
          String serTitle = datasets.getDataset(0).getSeriesTitle(0);
          if (serTitle != null) {
            // Set the chart title as the series title.
            chartTitleCdml = buildChartTitle(serTitle);
            driver.configureTitle(chartTitleCdml);
            driver.getTitleState().setOverlay(false);
          }
        } else {
          chartTitleCdml = buildChartTitle("Chart Title");
          driver.configureTitle(chartTitleCdml);
        }
      }
    }

    // Defaults: value axes go on the left and right, category axes on the bottom and top. With
    // horizontal bars the categories run vertically, so the two pairs swap.
    leftAxisProps = chartml.getPlotArea().getPrimaryValueAxis();
    rightAxisProps = chartml.getPlotArea().getSecondaryValueAxis();
    bottomAxisProps = chartml.getPlotArea().getPrimaryCategoryAxis();
    topAxisProps = chartml.getPlotArea().getSecondaryCategoryAxis();
    if (hasBarGraph(chartml)) {
      leftAxisProps = chartml.getPlotArea().getPrimaryCategoryAxis();
      rightAxisProps = chartml.getPlotArea().getSecondaryCategoryAxis();
      bottomAxisProps = chartml.getPlotArea().getPrimaryValueAxis();
      topAxisProps = chartml.getPlotArea().getSecondaryValueAxis();
    }

    // The messages name the physical side the user sees, so they are swapped for bar charts,
    // matching the axis swap above.
    if (bottomAxisProps == null) {
      if (hasBarGraph(chartml))
        throw new TemplateParseException("Missing left vertical axis on bar chart. Note: having only a right axis is not supported at this time.", 5);
      else
        throw new TemplateParseException("Missing bottom horizontal axis. Note: having only a top axis is not supported at this time.", 5);
    }
    if (leftAxisProps == null) {
      if (hasBarGraph(chartml))
        throw new TemplateParseException("Missing bottom horizontal axis on bar chart. Note: having only a top axis is not supported at this time.", 5);
      else
        throw new TemplateParseException("Missing left vertical axis. Note: having only a right axis is not supported at this time.", 5);
    }

    // Horizontal gridlines follow the right axis only when it defines major or minor gridlines;
    // otherwise they follow the left axis. The major and minor widths are converted from twips to
    // pixels.
    boolean isHorzGridRight = (rightAxisProps != null) && (rightAxisProps.hasMajorGridlines() || rightAxisProps.hasMinorGridlines());
    ChartAxis horzGridAxis = isHorzGridRight ? rightAxisProps : leftAxisProps;
    if (isHorzGridRight)
      xyChart.getPlotArea().setGridAxis(xyChart.xAxis(), xyChart.yAxis2());
    gridProps.applyGridlines(bottomAxisProps, horzGridAxis);
    xyChart.getPlotArea().setGridWidth(twipsToPixels(gridProps.getHorzMajor().width), twipsToPixels(gridProps.getVertMajor().width),
      twipsToPixels(gridProps.getHorzMinor().width), twipsToPixels(gridProps.getVertMinor().width));

    configureAxis(leftAxisProps, xyChart.yAxis());
    configureAxis(rightAxisProps, xyChart.yAxis2());

    if ("between".equals(bottomAxisProps.getCrossBetween())) {
      xyChart.yAxis().setTickOffset(.5);
    }

    // Only the primary axes receive a ValueLabelState; the secondary axes pass null, so their
    // label visibility is not recorded.
    styleAxisLabels(leftAxisProps, xyChart.yAxis(), yValueLabels, chartml.getTextProperties());
    styleAxisLabels(rightAxisProps, xyChart.yAxis2(), null, chartml.getTextProperties());

    // Value-axis titles are treated as vertical, with rotation forced through
    // fixAxisTitleRotation, unless the chart has horizontal bars; in that case the left axis
    // carries categories. The font size 10 is a fallback handed to toCdml.
    if (leftAxisProps.hasTitle()) {
      boolean treatAsVert = !hasBarGraph(chartml);
      if (treatAsVert)
        fixAxisTitleRotation(leftAxisProps);
      double vertAxLeftTitleFontSz = 10.0;
      String yAxLeftTitle = driver.getStyleResolver().toCdml(leftAxisProps.getTitleBody(), treatAsVert, vertAxLeftTitleFontSz);
      xyChart.yAxis().setTitle(defaultAxisTitle(yAxLeftTitle));
    }
    if (rightAxisProps != null && rightAxisProps.hasTitle()) {
      boolean treatAsVert = !hasBarGraph(chartml);
      if (treatAsVert)
        fixAxisTitleRotation(rightAxisProps);
      double vertAxRightTitleFontSz = 10.0;
      String yAxRightTitle = driver.getStyleResolver().toCdml(rightAxisProps.getTitleBody(), treatAsVert, vertAxRightTitleFontSz);
      xyChart.yAxis2().setTitle(defaultAxisTitle(yAxRightTitle));
    }

    configureAxis(bottomAxisProps, xyChart.xAxis());
    configureAxis(topAxisProps, xyChart.xAxis2());

    bottomAxisLabelBox = styleAxisLabels(bottomAxisProps, xyChart.xAxis(), xValueLabels, chartml.getTextProperties());
    styleAxisLabels(topAxisProps, xyChart.xAxis2(), null, chartml.getTextProperties());

    if ("between".equals(leftAxisProps.getCrossBetween())) {
      xyChart.xAxis().setTickOffset(.5);
      xyChart.xAxis2().setTickOffset(.5);
    }

    // The bottom and top titles are vertical only in bar charts. Unlike the side titles, they are
    // rendered through getTextRenderer, which builds a new ChartTextFormatter on each call.
    if (bottomAxisProps.hasTitle()) {
      boolean treatAsVert = hasBarGraph(chartml);
      if (treatAsVert)
        fixAxisTitleRotation(bottomAxisProps);
      double horzAxBotTitleFontSize = 10.0;
      String xAxBotTitle = getTextRenderer().toCdml(bottomAxisProps.getTitleBody(), treatAsVert, horzAxBotTitleFontSize);
      xyChart.xAxis().setTitle(defaultAxisTitle(xAxBotTitle));
    }
    if (topAxisProps != null && topAxisProps.hasTitle()) {
      boolean treatAsVert = hasBarGraph(chartml);
      if (treatAsVert)
        fixAxisTitleRotation(topAxisProps);
      double horzAxTopTitleFontSize = 10.0;
      String xAxTopTitle = getTextRenderer().toCdml(topAxisProps.getTitleBody(), treatAsVert, horzAxTopTitleFontSize);
      xyChart.xAxis2().setTitle(defaultAxisTitle(xAxTopTitle));
    }

    // Rendering is where each layer driver registers its layers through addLayer, addBarLayer or
    // addReversedBarLayer, so orderedLayers is only complete after this loop.
    for (int seriesIdx = 0; seriesIdx < layers.size(); seriesIdx++)
      layers.getDriver(seriesIdx).render();

    // drop entries without a layer
    for (int seriesIdx = 0; seriesIdx < orderedLayers.size(); )
      if (orderedLayers.get(seriesIdx) == null || orderedLayers.get(seriesIdx).layer == null)
        orderedLayers.remove(seriesIdx);
      else
        seriesIdx++;

    // Every layer gets the crossing value as its baseline. A mark at that value is added to the y
    // axis once per layer.
    if (bottomAxisProps.hasCrossesAt()) {
      for (OrderedLayer orderedLayer : orderedLayers) {
        orderedLayer.layer.setBaseLine(bottomAxisProps.getCrossesAt());
        xyChart.yAxis().addMark(bottomAxisProps.getCrossesAt(), 0);
      }
    }

    // A fixed scale is applied only when the major unit, min and max are all present; otherwise
    // ChartDirector's automatic scale stays.
    if (leftAxisProps.hasMajorUnit() && leftAxisProps.hasMax() && leftAxisProps.hasMin())
      applyLinearScale(leftAxisProps, xyChart.yAxis());

    // The skip value is read from the primary category axis, not from bottomAxisProps. With a skip
    // of 3 and seven ticks, indices 0, 3 and 6 keep their labels.
    if (bottomAxisProps.hasTickLabelSkip()) {
      int labelStep = chartml.getPlotArea().getPrimaryCategoryAxis().getTickLabelSkip();
      double[] ticks = xyChart.xAxis().getTicks();
      for (int tickIdx = 0; tickIdx < ticks.length; tickIdx++) {
        if ((tickIdx % labelStep) != 0) {
          // only every labelStep-th tick keeps its label; the others get a single space
          xyChart.xAxis().addLabel(ticks[tickIdx], " ");
        }
      }
    }

    if (topAxisProps != null && topAxisProps.hasTickLabelSkip()) {
      int labelStep = chartml.getPlotArea().getSecondaryCategoryAxis().getTickLabelSkip();
      double[] ticks = xyChart.xAxis2().getTicks();
      for (int tickIdx = 0; tickIdx < ticks.length; tickIdx++) {
        if ((tickIdx % labelStep) != 0) {
          xyChart.xAxis2().addLabel(ticks[tickIdx], " ");
        }
      }
    }

    // Sorts ascending by order. Each moveBack sends a layer behind the others, so the highest
    // order ends up at the very back. A reversed bar layer, at order minus 0.1, ends up in front
    // of a bar layer with the same integer order.
    Collections.sort(orderedLayers, new Comparator() {
      public int compare(Object first, Object second) {
        return Float.compare(((OrderedLayer) first).order, ((OrderedLayer) second).order);
      }
    });
    for (OrderedLayer orderedLayer : orderedLayers)
      orderedLayer.layer.moveBack();
  }

  /**
   * Forces the title body rotation unless the title XML already has an a:bodyPr element with a rot
   * attribute. If there is no title element, no bodyPr, or the XPath lookup fails, the fixed
   * rotation is written, and body properties are created first if they are missing.
   */
  private void fixAxisTitleRotation(ChartAxis ax) {
    boolean fixRot = false;
    XmlElement2 title = ax.getTitleElement();
    if (title != null) {
      XmlNode bodyPr = null;
      try {
        bodyPr = title.selectSingleNode(ChartTypeMaps.namespaces, "//a:bodyPr");
      }
      catch (TinyException ex) {
        log.error("select single node a:bodyPr", ex);
        fixRot = true;
      }
      if (bodyPr != null) {
        if (((XmlElement2) bodyPr).getAttributeValue("rot") == null)
          fixRot = true;
      } else
        fixRot = true;
    } else
      fixRot = true;
    if (fixRot) {
      RichTextBody titleBody = ax.getTitleBody();
      if (titleBody.getBodyProperties() == null) {
        BodyProperties bf = new BodyProperties();
        titleBody.setBodyProperties(bf);
      }
      titleBody.getBodyProperties().setRotation("-5400000");
    }
  }

  /**
   * Callers must ensure min and max exist, because both are unboxed before the has-checks.
   * Example: min 0, max 1 and major 0.25 give a multiplier of 100, so the scale becomes 0 to 100
   * with a step of 25. A missing minor unit stays 0.
   */
  private void applyLinearScale(ChartAxis axisProps, Axis axis) {
    double majUnit = 0;
    double minUnit = 0;
    int percentMultiplier = 1;  // MS Office percentage max and minimum values are 0 and 1.
    if ((axisProps.getMax().doubleValue()==1) &&
        (axisProps.getMin().doubleValue()==0)) {
      percentMultiplier = 100;
    }

    if (axisProps.hasMajorUnit())
      majUnit = axisProps.getMajorUnit() * percentMultiplier;
    if (axisProps.hasMinorUnit())
      minUnit = axisProps.getMinorUnit() * percentMultiplier;

    double minVal = 0;
    double maxVal = 0;
    if (axisProps.hasMin())
      minVal = axisProps.getMin() * percentMultiplier;
    if (axisProps.hasMax())
      maxVal = axisProps.getMax() * percentMultiplier;

    axis.setLinearScale(minVal, maxVal, majUnit, minUnit);
  }

  /**
   * With no axis properties, only the tick colours are reset. Otherwise the line colour comes from
   * the outline fill, or is transparent when the line has no fill. Tick width and length scale
   * with the driver scale, and a non-zero outline width in twips overrides the 1-pixel-scaled axis
   * width.
   */
  private void configureAxis(ChartAxis axisProps, Axis axis) {
    if (axisProps == null) {
      resetAxisTickColor(axis);
      return;
    }
    ShapeProps shapeProps = axisProps.getShapeProps();
    OutlineProps outlineProps = (shapeProps == null) ? null : shapeProps.getOutlineProps();

    // This local hides the axisColor field, so the colour chosen here affects only this axis and
    // not the plot-area colours.
    int axisColor = 0x868686;
    if (shapeProps != null && shapeProps.getOutlineProps() != null)
      axisColor = (Integer) getFillFactory().createFill(shapeProps.getOutlineProps().getFill());
    if (axisProps.isLineNoFill())
      axisColor = ChartColor.TRANSPARENT_ARGB;
    axis.setColors(axisColor, 0xFFFF0002, 0xFFFF0002, 0xFF000000);

    int defaultTickWidth = (int) (1 * driver.getScale());
    axis.setTickWidth(defaultTickWidth, defaultTickWidth);

    int defaultTickLength = (int) (4 * driver.getScale());
    axis.setTickLength2(defaultTickLength, defaultTickLength);

    int axisBorderWidth = (int) (1 * driver.getScale());
    if (outlineProps != null && outlineProps.getWidthTwips() != 0)
      axisBorderWidth = (int) ChartConstants.twipsToPixels(outlineProps.getWidthTwips(), driver.getDpi());

    axis.setWidth(axisBorderWidth);
    // An axis with tick marks draws them in its own line colour. Without tick marks, the fixed
    // constant is used instead.
    int majorTickColor = axisProps.isMajorTickMarked() ? axisColor : 0xFF000000;
    int minorTickColor = axisProps.hasMinorTickMark() ? axisColor : 0xFF000000;
    axis.setTickColor(majorTickColor, minorTickColor);
    // The label gap is a fixed inch length converted at the driver DPI; Math.max keeps it from
    // going negative.
    int defaultLabelGap = (int) Math.max(ChartConstants.inchesToPixels(0.08333333333333333, driver.getDpi()), 0);
    axis.setLabelGap(defaultLabelGap);
  }

  private void resetAxisTickColor(Axis axis) {
    axis.setTickColor(0xFF000000, 0xFF000000);
  }

  /**
   * Returns null, changing nothing, when the axis, its text properties or its run properties are
   * missing. Otherwise it fills in a missing font size from the chart-wide text properties, then
   * sets the label font, scaled size, colour and rotation. Labels become transparent when tick
   * labels are off or the axis is deleted.
   */
  private TextBox styleAxisLabels(ChartAxis axisProps, Axis axis, ValueLabelState axisData, TextProperties chartTextProps) {
    TextBox axisTextBox = null;
    TextProperties textProps = (axisProps != null) ? axisProps.getTextProperties() : null;
    if (textProps == null) {
      return axisTextBox;
    }

    TextRunProperties runProps = textProps.getRunProperties();
    if (runProps == null) {
      return axisTextBox;
    }

    if (runProps.getFontSize() == null && chartTextProps != null && chartTextProps.getRunProperties() != null) {
      runProps.setFontSizePts(chartTextProps.getRunProperties().getFontSizePts());
    }

    int fontColor = 0xFFFF0002;
    if (runProps.getFill() != null)
      fontColor = (Integer) getAlternateFillFactory().createFill(runProps.getFill());

    boolean hasAxisLabels = axisProps.hasTickLabels() && !axisProps.isDeleted();
    if (!hasAxisLabels)
      fontColor = ChartColor.TRANSPARENT_ARGB;
    if (axisData != null)
      axisData.setHasValueLabels(hasAxisLabels);

    // Body properties and typeface must be present here; unlike run properties, they are not
    // null-checked.
    int rotation = ChartConstants.toChartRotation(textProps.getBodyProperties().getRotation(), false);

    String typeFace = textProps.getRunProperties().getTypeface().getValue();
    double fontSize = textProps.getRunProperties().getFontSizePts();
    // drop a parenthesised suffix from the font name
    int parenIndex;
    // Example: a typeface written as "Name (Body)" becomes "Name" before it is handed to
    // ChartDirector.
    if ((parenIndex = typeFace.indexOf('(')) > -1)
    {
      String fixedTypeFace = typeFace.substring(0, parenIndex).trim();
      if (log.isDebugEnabled())
        log.debug("Replace font name: " + typeFace + " with: " + fixedTypeFace);
      typeFace = fixedTypeFace;
    }
    // The colour is set again on the returned box after setLabelStyle.
    axisTextBox = axis.setLabelStyle(typeFace, fontSize * driver.getScale(), fontColor, rotation);
    axisTextBox.setFontColor(fontColor);
    return axisTextBox;
  }

  /**
   * Wraps plain text in a rich-text body from the document and converts it to CDML without
   * vertical treatment.
   */
  private String buildChartTitle(String title) {
    RichTextBody titleBody = driver.getChartmlDoc().createRichText(title);
    return driver.getStyleResolver().toCdml(titleBody, false);
  }

  /**
   * A null CDML title, returned by toCdml, becomes a placeholder in Calibri at 10 scaled by the
   * driver scale.
   */
  private String defaultAxisTitle(String title) {
    if (title == null)
      title = buildCdmlFont("Axis Title", "Calibri", 10, driver.getScale());
    return title;
  }

  /**
   * Example: ("Axis Title", "Calibri", 10, 1.5) yields "<*font=Calibri,size=15.0*>Axis Title".
   */
  private String buildCdmlFont(String title, String fontName, double fontSize, double dpiScaleFactor) {
    StringBuilder cdmlBuf = new StringBuilder();
    cdmlBuf.append("<*font=");
    cdmlBuf.append(fontName);
    cdmlBuf.append(",size=");
    cdmlBuf.append(fontSize * dpiScaleFactor);
    cdmlBuf.append("*>");
    cdmlBuf.append(title);
    return cdmlBuf.toString();
  }

  /**
   * True as soon as any graph's bar direction is "bar", meaning horizontal bars. It scans the
   * graph list on every call.
   */
  private boolean hasBarGraph(ChartElement chartml) {
    Iterator chartIter = chartml.getGraphs().iterator();
    while (chartIter.hasNext()) {
      ChartModel graph = (ChartModel) chartIter.next();
      if (graph.getBarProps() != null && "bar".equals(graph.getBarProps().getBarDirection()))
        return true;
    }
    return false;
  }

  /**
   * Wrapping is allowed for column-like charts with a date-contiguous left axis over a non-date
   * bottom axis, or for bar charts whose labels are at -90. It is also allowed when a contiguous
   * date axis has a number format and a major time unit. In every case the bottom axis must also
   * have a right-angle rotation.
   */
  private boolean shouldWrapXAxis(ChartElement chartml, boolean isNotBarOrientation, double horzAxBotLblRot) {
    boolean okToWrapXAxis = ((hasMixedAxisTypes() && isNotBarOrientation)
      || (!isNotBarOrientation && horzAxBotLblRot == -90));
    boolean isManualTimeIncSet = chartml.getPlotArea().getPrimaryCategoryAxis().isDateContiguous()
      && datasets.hasDateCategories()
      && chartml.getPlotArea().getPrimaryCategoryAxis().hasNumberFormat()
      && chartml.getPlotArea().getPrimaryCategoryAxis().hasMajorTimeUnit();
    okToWrapXAxis = okToWrapXAxis || isManualTimeIncSet;
    okToWrapXAxis = okToWrapXAxis && bottomAxisProps.isRightAngleRotation();
    return okToWrapXAxis;
  }

  /**
   * Returns {left, right, top, bottom} margins. With manual layout, every entry is -1 and the plot
   * area is set from the layout percentages instead.
   */
  private int[] layoutPlotArea(XYChart xyChart, ChartElement chartml) {
    boolean isAutoLayout = !chartml.hasPlotAreaLayout();
    int dpi = driver.getDpi();
    int botMarPxAuto = -1;
    int leftMarPxAuto = -1;
    int rightMarPxAuto = -1;
    int topMarPxAuto = -1;
    int paLeftXPxManual = -1;
    int paTopYPxManual = -1;
    int paWidthPxManual = -1;
    int paHeightPxManual = -1;

    if (!isAutoLayout) {
      // Manual layout.
      double paLeftXPct = chartml.getPlotAreaLayout().getLeftPercent();
      double paTopYPct = chartml.getPlotAreaLayout().getTopPercent();
      double paWidthPct = chartml.getPlotAreaLayout().getWidthPercent();
      double paHeightPct = chartml.getPlotAreaLayout().getHeightPercent();

      // The layout percentages are multiplied straight by the chart size, so they are fractions.
      // Example: width 600 and left 0.1 give 60 px.
      paLeftXPxManual = (int) ((xyChart.getWidth()) * paLeftXPct);
      paTopYPxManual = (int) ((xyChart.getHeight()) * paTopYPct);
      paWidthPxManual = (int) ((xyChart.getWidth()) * paWidthPct);
      paHeightPxManual = (int) ((xyChart.getHeight()) * paHeightPct);
      // Only the first bar driver with negative values applies the shift: twice the y-axis
      // thickness to the right and one thickness narrower.
      for (Object candidate : layers.drivers) {
        if (candidate instanceof BarChart) {
          BarChart barDriver = (BarChart) candidate;
          // a bar driver with negative values shifts the plot area right and narrows it
          if (barDriver.isNegative()) {
            int thicc = xyChart.yAxis().getThickness();
            paLeftXPxManual += (thicc * 2);
            paWidthPxManual -= thicc;
            break;
          }
        }
      }

    } else {

      // A titled axis, or one without value labels, gets the larger fixed gap; an axis showing
      // labels and no title gets the smaller gap.
      botMarPxAuto = (bottomAxisProps.hasTitle())
        ? (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi)
        : (xValueLabels.hasValueLabels())
        ? (int) ChartConstants.inchesToPixels(0.08333333333333333, dpi)
        : (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi);
      leftMarPxAuto = (leftAxisProps.hasTitle())
        ? (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi)
        : (yValueLabels.hasValueLabels())
        ? (int) ChartConstants.inchesToPixels(0.08333333333333333, dpi)
        : (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi);
      rightMarPxAuto = (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi);
      topMarPxAuto = (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi);
    }

    int newPaRightPxAuto = -1;

    if (isAutoLayout) {
      // A non-overlay title pushes the top margin down. A manually placed title adds its bottom
      // edge; an automatic one adds its height plus a gap.
      if (driver.hasTitle() && !driver.getTitleState().isOverlay()) {
        TextBox titleBox = driver.getTitleState().getTitleBox();
        if (driver.getTitleState().isManualLayout())
          topMarPxAuto += titleBox.getTopY() + titleBox.getHeight();
        else {
          topMarPxAuto += (titleBox.getHeight() + (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi));
        }
      }
      // The right edge is fixed before the legend widens rightMarPxAuto, so a right legend does
      // not narrow this first plot area. The widened margin is still returned for finishChart.
      newPaRightPxAuto = driver.getChartWidthPx() - rightMarPxAuto;
      if (driver.hasLegend() && !driver.getLegendSettings().isOverlay()) {
        String legendPos = driver.getLegendSettings().getPosition();
        if ("r".equals(legendPos))
          rightMarPxAuto += xyChart.getLegend().getWidth();
        else if ("l".equals(legendPos))
          leftMarPxAuto += xyChart.getLegend().getWidth() + (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi);
        else if ("t".equals(legendPos))
          topMarPxAuto += xyChart.getLegend().getHeight();
        else if ("b".equals(legendPos))
          botMarPxAuto += xyChart.getLegend().getHeight();
        else if ("OVERRIDDEN".equals(legendPos)) {
          int legendLeft = xyChart.getLegend().getLeftX();
          int legendRight = legendLeft + xyChart.getLegend().getWidth();
          int chartLeft = leftMarPxAuto;
          int chartRight = (xyChart.getWidth() - rightMarPxAuto);

          if (legendLeft < chartLeft)
            leftMarPxAuto += xyChart.getLegend().getWidth() + (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi);
          if (legendRight > chartRight)
            rightMarPxAuto += xyChart.getLegend().getWidth() + (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi);
        }
      }
      xyChart.setPlotArea(leftMarPxAuto, topMarPxAuto,
        newPaRightPxAuto - leftMarPxAuto,
        driver.getChartHeightPx() - (botMarPxAuto + topMarPxAuto),
        plotBackgroundColor, plotBorderColor, plotLineColor, axisColor, tickColor);
    } else {
      // manual layout
      xyChart.setPlotArea(paLeftXPxManual, paTopYPxManual, paWidthPxManual, paHeightPxManual,
        plotBackgroundColor, plotBorderColor, plotLineColor, axisColor, tickColor);
    }
    return new int[]{leftMarPxAuto, rightMarPxAuto, topMarPxAuto, botMarPxAuto};
  }

  /**
   * Only for a date-contiguous primary category axis with date categories: the x axis rounds to
   * ticks and, with several series, is padded by half of autoScaleUnit at each end.
   */
  private void setContinuousXAxis(XYChart xyChart, ChartElement chartml) {
    boolean isContinuous = chartml.getPlotArea().getPrimaryCategoryAxis().isDateContiguous();  // xaxis
    if (isContinuous) {
      if (datasets.hasDateCategories()) {
        xyChart.xAxis().setRounding(true, true);

        if (seriesCount > 1) {
          xyChart.xAxis().setAutoScale(autoScaleUnit / 2, autoScaleUnit / 2);
        }
      }
    }
  }


  @Override
  protected void finishChart() {
    XYChart xyChart = (XYChart) chart;
    ChartElement chartml = driver.getChartmlDoc();
    boolean isNotBarOrientation = !hasBarGraph(chartml);
    int dpi = driver.getDpi();

    setContinuousXAxis(xyChart, chartml);
    boolean isAutoLayout = !chartml.hasPlotAreaLayout();

    // The margins used by the rest of this method. With manual layout they are all -1, and the
    // margin logic below is skipped.
    int[] mars = layoutPlotArea(xyChart, chartml);
    int leftMarPxAuto = mars[0];
    int rightMarPxAuto = mars[1];
    int topMarPxAuto = mars[2];
    int botMarPxAuto = mars[3];

    // ticks as they are before the axes are laid out
    double[] xTicksPreLayout = xyChart.xAxis().getTicks();
    double[] yTicksPreLayout = xyChart.yAxis().getTicks();

    layoutAxes(xyChart);

    formatYAxisLabels(xyChart, yTicksPreLayout);

    // Each non-null right-axis label is replaced by its tick value formatted with the axis code. A
    // colour from the format becomes a CDML colour prefix.
    if (rightAxisProps != null && rightAxisProps.hasNumberFormat()) {
      String formatCode = rightAxisProps.getNumberFormat().getFormatCode();
      FormatCodeFormatter formatCodeParser = new FormatCodeFormatter(formatCode, !labelsWrapped);
      double ticks[] = xyChart.yAxis2().getTicks();
      for (int idx = 0; idx < ticks.length; idx++) {
        String label = xyChart.yAxis2().getLabel(ticks[idx]);
        if (label == null)
          continue;
        FormatResult formatResult = formatCodeParser.format(ticks[idx]);
        String colorPart = "";
        if (formatResult.getColorValue() != null)
          colorPart = "<*color= "+formatResult.getColorValue()+"*>";
        xyChart.yAxis2().addLabel(ticks[idx], colorPart+formatResult.getText());
      }
    }

    double horzAxBotLblRot = ChartConstants.toChartRotation(bottomAxisProps.getTextProperties().getBodyProperties().getRotation(), !isNotBarOrientation);
    // Vertical means a rotation of exactly ±90, which is what decides which label gap branch runs
    // below.
    boolean xAxisIsVertical = (java.lang.Math.abs(horzAxBotLblRot) == 90);
    boolean okToWrapXAxis = shouldWrapXAxis(chartml, isNotBarOrientation, horzAxBotLblRot);
    Axis wrapAxis = xyChart.xAxis();
    double lblHeightLimit;

    // Labels may take at most half the chart's extent less both margins, height for columns and
    // width for bars. Example: height 400 with margins 14 and 8 gives 200 - 22 = 178. The integer
    // division happens before the subtraction.
    if (isNotBarOrientation)
      lblHeightLimit = driver.getChartHeightPx() / 2 - (topMarPxAuto + botMarPxAuto);
    else
      lblHeightLimit = driver.getChartWidthPx() / 2 - (leftMarPxAuto + rightMarPxAuto);
    // Runs only with automatic layout, when wrapping is not allowed. Each too-long label loses one
    // character at a time and is re-measured with a trailing ellipsis; if every character goes,
    // the label becomes just the ellipsis.
    if (isAutoLayout && ((!okToWrapXAxis) && (wrapAxis.getTicks().length > 0))) {
      double[] ticks = wrapAxis.getTicks();
      TextProperties textProps = bottomAxisProps.getTextProperties();

      Dimension labelSizeOn = labelMeasurer.measureText(textProps, "");
      for (int idx = 0; idx < ticks.length; idx++) {
        String label = wrapAxis.getLabel(ticks[idx]);
        if (!(label == null || label.length() == 0)) {
          labelSizeOn = labelMeasurer.measureText(textProps, label);
          boolean truncated = false;
          // shorten the label until it fits, ending it with an ellipsis
          int size = (int) (((isNotBarOrientation) ? labelSizeOn.height : labelSizeOn.width) * driver.getScale());
          while (size > lblHeightLimit) {
            label = label.substring(0, label.length() - 1);
            truncated = true;
            if (label.length() == 0)
              break;
            labelSizeOn = labelMeasurer.measureText(textProps, label + "\u2026");
            size = (int) (((isNotBarOrientation) ? labelSizeOn.height : labelSizeOn.width) * driver.getScale());
          }
          if (truncated)
            wrapAxis.addLabel(ticks[idx], label + "\u2026");
        }
      }
    }

    // For "midCat" crossing, the first and last category labels sit centred on the plot edges. The
    // left margin is raised to half the first label's width, and the right margin to half the last
    // label's width plus a small gap.
    if (isAutoLayout && ("midCat".equals(leftAxisProps.getCrossBetween())) && xyChart.xAxis().getTicks().length > 0) {
      // leave room for half of the first label on the left
      String firstLabel = xyChart.xAxis().getLabel(xyChart.xAxis().getTicks()[0]);
      Dimension firstLabelSize = labelMeasurer.measureText(bottomAxisProps.getTextProperties(), firstLabel);
      if (leftMarPxAuto < firstLabelSize.width / 2)
        leftMarPxAuto = firstLabelSize.width / 2;

      // leave room for half of the last label on the right
      String lastLabel = xyChart.xAxis().getLabel(xyChart.xAxis().getTicks()[xyChart.xAxis().getTicks().length - 1]);
      Dimension lastLabelSize = labelMeasurer.measureText(bottomAxisProps.getTextProperties(), lastLabel);
      int spaceForEndOfLabel = lastLabelSize.width / 2 + (int) ChartConstants.inchesToPixels(0.08333333333333333, dpi);
      if (rightMarPxAuto < (spaceForEndOfLabel))
        rightMarPxAuto = spaceForEndOfLabel;
    }

    int xAxisLabelMaxWidthPx = -1;
    if (xyChart.xAxis().getTicks().length > 0) {
      // When wrapping is allowed, the bottom label box is truncated to the per-label width; the
      // limit of 2 is passed to setTruncate as given.
      if (okToWrapXAxis) {
        TextProperties textProps = bottomAxisProps.getTextProperties();
        int rotation = ChartConstants.toChartRotation(textProps.getBodyProperties().getRotation(), !isNotBarOrientation);
        xAxisLabelMaxWidthPx = calcMaxLabelWidth(isNotBarOrientation, xyChart.xAxis(), rotation);
        if (bottomAxisLabelBox != null)
          bottomAxisLabelBox.setTruncate(xAxisLabelMaxWidthPx, 2);
      }
    }

    formatXAxisLabels(xyChart, xTicksPreLayout);

    // Returns the possibly enlarged left and bottom margins; the other margins stay as they are.
    int[] newMars = computeMargins(xyChart, xAxisLabelMaxWidthPx, isAutoLayout, isNotBarOrientation, horzAxBotLblRot, leftMarPxAuto, botMarPxAuto);
    leftMarPxAuto = newMars[0];
    botMarPxAuto = newMars[1];

    // High labels placed horizontally above the plot need the tick-label offset added to the top
    // margin.
    if (bottomAxisProps.getTickLblPos().equals("high") && xyChart.xAxis().getTicks().length > 0 && (!xAxisIsVertical))
      topMarPxAuto = topMarPxAuto + twipsToPixels(bottomAxisProps.getTickLabelOffset());

    // packPlotArea fits the plot and its axes into the margin box. Its minimum width is a quarter
    // of the chart width and its minimum height is the measured plot height. For vertical high
    // labels the box is shifted left by twice the y-axis thickness.
    if (isAutoLayout) {
      int newPaRightPxAuto = driver.getChartWidthPx() - rightMarPxAuto;
      int packLeftX = leftMarPxAuto;
      int packTopY = topMarPxAuto;
      int packRightX = driver.getChartWidthPx() - rightMarPxAuto;
      int packBottomY = driver.getChartHeightPx() - botMarPxAuto;
      java.awt.geom.Rectangle2D plotAreaRect = labelMeasurer.getPlotRectangle(new java.awt.Dimension(xyChart.getWidth(), xyChart.getHeight()));
      int thicc = xyChart.yAxis().getThickness();
      if (bottomAxisProps.getTickLblPos().equals("high") && xAxisIsVertical) {
        packRightX -= (thicc * 2);
        packLeftX -= (thicc * 2);
      }
      xyChart.packPlotArea(packLeftX, packTopY, packRightX, packBottomY, xyChart.getWidth() / 4, (int) plotAreaRect.getHeight());

      // a legend on the right is positioned next to the plot area
      if (driver.hasLegend() && !driver.getLegendSettings().isOverlay()) {
        if ("r".equals(driver.getLegendSettings().getPosition())) {
          // The legend sits half a gap past the plot's right edge, computed from the final right
          // margin, and keeps its current top.
          int lgdSpc = (int) ChartConstants.inchesToPixels(0.14583333333333334, dpi) / 2;
          xyChart.getLegend().setPos(newPaRightPxAuto + lgdSpc, xyChart.getLegend().getTopY());
        }
      }
    }

    // Updating comes after packing so that the drivers see the final plot geometry.
    for (int idx = 0; idx < layers.size(); idx++)
      layers.getDriver(idx).update();


    // The label gap moves the labels from the axis position to value 0: "low" measures the offset
    // from the zero coordinate to the axis, and "high" pushes them past the far side of the plot.
    if (bottomAxisProps.getTickLblPos().equals("low")) {
      if (!xAxisIsVertical) {
        xyChart.xAxis().setLabelGap(xyChart.xAxis().getY() - xyChart.getYCoor(0));
      } else {
        xyChart.xAxis().setLabelGap(xyChart.getYCoor(0) - xyChart.xAxis().getX());
      }
    }

    if (bottomAxisProps.getTickLblPos().equals("high")) {
      if (!xAxisIsVertical) {
        xyChart.xAxis().setLabelGap(-xyChart.getPlotArea().getHeight() - twipsToPixels(bottomAxisProps.getTickLabelOffset()));
      } else {
        xyChart.xAxis().setLabelGap(xyChart.getXCoor(0) - (xyChart.getPlotArea().getRightX()) + (xyChart.yAxis().getThickness() * 2));
      }
    }

    // Runs after packing because the fill may depend on the final plot rectangle.
    applyPlotAreaBackground();
    applyGridColors();
  }

  /**
   * Post legend step: each layer driver adds its data labels and aligns its error bars.
   */
  protected void resetLayers() {
    // Calls each driver in the same order as render and update.
    for (int idx = 0; idx < layers.size(); idx++)
      layers.getDriver(idx).reset();
  }


  /**
   * Axis layout must come before reading final ticks or labels; the mode 1 passed to
   * setAxisAtOrigin is used as given.
   */
  private void layoutAxes(XYChart xyChart) {
    xyChart.layoutAxes();
    xyChart.setAxisAtOrigin(1);
  }

  /**
   * Acts only when the bottom axis has a number format and the categories are dates. Each label is
   * parsed with a pattern derived from its text and then reformatted; a label that fails to parse
   * is kept unchanged.
   */
  private void formatXAxisLabels(XYChart c1, double[] ticksPreLayout) {
    ChartAxis xPrimaryAxis = bottomAxisProps;
    //
    // Handle any dates/times on the primary x axis.
    //
    if (xPrimaryAxis.hasNumberFormat() && (datasets.hasDateCategories())) {
      double[] ticks = c1.xAxis().getTicks();
      int tickInd = 0;
      String[] formatLabels = new String[ticks.length];
      java.util.ArrayList<Integer> tickIndeces = new java.util.ArrayList<Integer>();
      String[] labels = new String[ticks.length];
      for (int idx = 0; idx < ticks.length; idx++) {
        labels[idx] = c1.xAxis().getLabel(ticks[idx]);
      }

      String formatCode = xPrimaryAxis.getNumberFormat().getFormatCode();
      FormatCodeFormatter formatCodeParser = new FormatCodeFormatter(formatCode);
      EvsavoDateTime key;
      while (tickInd < ticks.length) {
        String fmtLbl;
        if (labels[tickInd] == null) {
          tickInd++;
          continue;
        }

        String label = labels[tickInd];
        String simpleFormatCode = ChartConstants.convertDateFormat(label);
        key = null;
        try {
          key = EvsavoDateTime.parse(label, simpleFormatCode);
          FormatResult formatResult = formatCodeParser.formatDate(key.getDateIgnoreOffset());
          String colorPart = "";
          if (formatResult.getColorValue() != null)
            colorPart = "<*color= "+formatResult.getColorValue()+"*>";
          fmtLbl = colorPart+formatResult.getText();
        }
        catch (ParseException parseException) {
          fmtLbl = label;
        }
        formatLabels[tickInd] = fmtLbl;

        tickIndeces.add(tickInd);
        tickInd++;
      }
      boolean useInd = false;
      for (int idx = 0; idx < c1.getLayerCount(); idx++) {
        if (c1.getLayer(idx) instanceof BarLayer)
          useInd = true;
      }
      // If layout kept the tick count, labels are hidden and re-added by index for bar layers, or
      // by tick value otherwise. Ticks without a label get "-".
      if (ticksPreLayout.length == ticks.length) {
        hideAxisLabels(c1.xAxis(), useInd);
        for (int idx = 0; idx < formatLabels.length; idx++) {
          double labelPosition = idx;
          if (!useInd)
            labelPosition = ticks[idx];

          if (tickIndeces.contains(idx)) {
            c1.xAxis().addLabel(labelPosition, formatLabels[idx]);
          } else {
            c1.xAxis().addLabel(labelPosition, "-");
          }
        }
      } else {
        // Clear the labels and put them back only at the positions where labels were previously.
        clearAxisLabels(c1.xAxis());
        // Ticks are matched in order against the earlier ticks by exact value. Only matched ticks
        // get labels back, and the rest stay empty.
        int realTickInd = 0;
        for (int idx = 0; idx < ticks.length && realTickInd < ticksPreLayout.length; idx++) {
          if (ticks[idx] == ticksPreLayout[realTickInd]) {
            String label = formatLabels[idx];
            c1.xAxis().addLabel(ticks[idx], label);
            realTickInd++;
            if (realTickInd == ticksPreLayout.length)
              break;
          }
        }
      }
    }
  }

  /**
   * Returns {left, bottom}, both unchanged when there are no x ticks or the layout is manual.
   * Columns use the leftmost first-tick pixel across the layers, enlarging the left margin only
   * when the label rotation is positive. Bars enlarge the bottom margin by however far the first
   * label runs past the bottom of the plot.
   */
  private int[] computeMargins(XYChart c, int xAxisLabelMaxWidthPx, boolean isAutoLayout, boolean isNotBarOrientation,
                               double horzAxBotLblRot, int leftMarPxAuto, int botMarPxAuto) {
    if (c.xAxis().getTicks().length == 0)
      return new int[]{leftMarPxAuto, botMarPxAuto};

    if (isAutoLayout) {
      double xFirstTick = c.xAxis().getTicks()[0];
      String xFirstLabel = c.xAxis().getLabel(xFirstTick);

      // A limit of -1 is passed when wrapping is not allowed.
      Dimension firstTickSize = labelMeasurer.measureTextWithLimit(bottomAxisProps.getTextProperties(), xFirstLabel, xAxisLabelMaxWidthPx);

      if (isNotBarOrientation) { // not sideways

        int southWestHorzFirstTick = Integer.MAX_VALUE;
        for (OrderedLayer l : orderedLayers) {
          int pxFirstTick = l.layer.getXCoor(xFirstTick);
          if (pxFirstTick < southWestHorzFirstTick)
            southWestHorzFirstTick =  pxFirstTick;
        }
        int packLeftX = c.getPlotArea().getLeftX() - (c.yAxis().getThickness());
        int xFirstLabelLeftX = southWestHorzFirstTick - firstTickSize.width;
        int xFirstLblOver = packLeftX - xFirstLabelLeftX;
        if (horzAxBotLblRot > 0) {
          if (leftMarPxAuto < xFirstLblOver) {
            leftMarPxAuto = xFirstLblOver;
          }
        }
      } else {

        int soutWestVertFirstTick = barLayers.get(0).getXCoor(xFirstTick);
        int yPxPaBot = c.getPlotArea().getTopY() + c.getPlotArea().getHeight();
        int xFirstLblOver = soutWestVertFirstTick + (firstTickSize.height) - (yPxPaBot + c.yAxis().getThickness());

        if (botMarPxAuto < xFirstLblOver) {
          botMarPxAuto = xFirstLblOver;
        }
      }
    }
    return new int[]{leftMarPxAuto, botMarPxAuto};
  }

  /**
   * Does nothing without a number format or when the code is "General". Labels that parse as
   * numbers are reformatted; other labels are kept. Example: tick -5 formatted as "5" becomes "-5"
   * and then "\-5".
   */
  private void formatYAxisLabels(XYChart c1, double[] ticksPreLayout) {
    ChartAxis yAxPrimary = leftAxisProps;
    if (!yAxPrimary.hasNumberFormat() || "General".equals(yAxPrimary.getNumberFormat().getFormatCode()))
      return;
    if (!yAxPrimary.getNumberFormat().isSourceLinked()) {
      double[] ticks = c1.yAxis().getTicks();
      String[] labels = new String[ticks.length];
      for (int idx = 0; idx < ticks.length; idx++) {
        labels[idx] = c1.yAxis().getLabel(ticks[idx]);
      }
      String formatCode = yAxPrimary.getNumberFormat().getFormatCode();
      FormatCodeFormatter formatCodeParser = new FormatCodeFormatter(formatCode, !labelsWrapped);
      String label;
      for (int idx = 0; idx < labels.length; idx++) {
        label = labels[idx];
        if (label == null)
          continue;
        try {
          double labelAsNumber = Double.parseDouble(label);
          FormatResult formatResult = formatCodeParser.format(labelAsNumber);

          // keep the minus sign of negative ticks
          if (ticks[idx] < 0) {
            if (!formatResult.getText().startsWith("-"))
              formatResult.setText("-" + formatResult.getText());
          }

          String colorPart = "";
          if (formatResult.getColorValue() != null)
            colorPart = "<*color= "+formatResult.getColorValue()+"*>";

          String ftext = formatResult.getText();
          // escape a leading minus sign
          if (ftext != null && ftext.length() > 0 && ftext.charAt(0) == '-')
            ftext = "\\" + ftext;
          c1.yAxis().addLabel(ticks[idx], colorPart+ftext);
        }
        catch (NumberFormatException ex) {
          c1.yAxis().addLabel(ticks[idx], label);
        }
      }
      // Only the branch for formats that are not source-linked resets the scale after rewriting
      // the labels.
      c1.yAxis().setLinearScale3();
    } else {
      String formatCode = yAxPrimary.getNumberFormat().getFormatCode();
      FormatCodeFormatter formatCodeParser = new FormatCodeFormatter(formatCode, !labelsWrapped);
      double ticks[] = c1.yAxis().getTicks();
      String label;
      for (int idx = 0; idx < ticks.length; idx++) {
        label = c1.yAxis().getLabel(ticks[idx]);
        if (label == null)
          continue;
        try {
          double labelAsNumber = Double.parseDouble(label);
          FormatResult formatResult = formatCodeParser.format(labelAsNumber);

          // keep the minus sign of negative ticks
          if(ticks[idx] < 0) {
            if (!formatResult.getText().startsWith("-"))
              formatResult.setText("-" + formatResult.getText());
          }

          String colorPart = "";
          if (formatResult.getColorValue() != null)
            colorPart = "<*color= "+formatResult.getColorValue()+"*>";

          String ftext = formatResult.getText();
          if (ftext != null && ftext.length() > 0 && ftext.charAt(0) == '-')
            ftext = "\\" + ftext;
          c1.yAxis().addLabel(ticks[idx], colorPart+ftext);
        }
        catch (NumberFormatException cce) {
          c1.yAxis().addLabel(ticks[idx], label);
        }
      }
    }
  }

  /**
   * Recolours the plot background from the shape fill evaluated over the current plot rectangle,
   * so it must run after the plot area is final.
   */
  private void applyPlotAreaBackground() {
    ShapeProps plotAreaShape = driver.getChartmlDoc().getPlotAreaShape();
    if (plotAreaShape != null && plotAreaShape.getFill() != null) {
      int plotAreaFill = createFillColorInArea(plotAreaShape.getFill(), getPlotAreaRect());
      ((XYChart) chart).getPlotArea().setBackground(plotAreaFill, plotAreaFill, 0xFF000000);
    }
  }

  private void clearAxisLabels(Axis axis) {
    double[] ticks = axis.getTicks();
    for (int idx = 0; idx < ticks.length; idx++) {
      axis.addLabel(ticks[idx], "");
    }
  }

  /**
   * Bar charts get one -1.7E308 entry per tick; other charts get an empty label array.
   */
  private void hideAxisLabels(Axis axis, boolean useInd) {
    double[] ticks = axis.getTicks();
    double[] emptyLabels = (useInd) ? new double[ticks.length] : new double[0];
    Arrays.fill(emptyLabels, -1.7E308);
    axis.setLabels2(emptyLabels);
  }

  /**
   * True when the left axis is date-contiguous and the bottom axis is not.
   */
  private boolean hasMixedAxisTypes() {
    return leftAxisProps.isDateContiguous() && !bottomAxisProps.isDateContiguous();
  }

  /**
   * Columns divide the plot width evenly among the ticks that have labels and widen the result by
   * 1/cos(rotation). Example: width 600 with 6 labels gives 100 at 0° and 200 at 60°. At 90° or
   * 270° the result is unlimited, and bar charts get half the chart width.
   */
  private int calcMaxLabelWidth(boolean isNotBarOrientation, Axis axis, int rotation) {
    XYChart xyChart = ((XYChart) chart);

    if (isNotBarOrientation) {
      int plotWidth = xyChart.getPlotArea().getWidth();
      int ticks = axis.getTicks().length;

      int labelCt = 0;
      for (int idx = 0; idx < ticks; idx++) {
        if (axis.getLabel(axis.getTicks()[idx]) != null)
          labelCt = labelCt + 1;
      }
      // With no labelled ticks this double division gives infinity, which the int cast limits to
      // Integer.MAX_VALUE.
      double maxWidthPx = ((double) plotWidth / (double) labelCt);
      double mod = 1.02;
      if (SystemWrapper.isJSharp())
        maxWidthPx *= mod;
      if ((rotation == 90) || (rotation % 360) == 270)
        return Integer.MAX_VALUE;
      return (int) (maxWidthPx / Math.cos(Math.toRadians(rotation)));
    } else
      return xyChart.getWidth() / 2;
  }

  public ChartDirectorRenderer getBaseDriver() {
    return driver;
  }

  public XYChart getChart() {
    return (XYChart) chart;
  }

  /**
   * Indexes above 29 get the untouched defaults, with fillColor 0 and a null fill. Otherwise the
   * colours and fill come from the chart wrapper for this index and the point count. A set line
   * style in the document's data-point style gives a black border, and outline properties give the
   * document's shadow colour.
   */
  public XYChartDriver.DataPointFormat getDataPointFormat(int index) {
    XYChartDriver.DataPointFormat format = new XYChartDriver.DataPointFormat();
    if (index > 29)
      return format;
    ChartStyle style = driver.getChartmlDoc().getChartStyle();

    format.setAllColors(createChartWrapper().pickColor(index, datasets.getPointCount()));
    format.fill = createChartWrapper().getFill(index, datasets.getPointCount());
    boolean dataPointStyleExists = (style != null && style.dataPoint != null && style.dataPoint.shapeProps != null);
    if (dataPointStyleExists && style.dataPoint.lineStyle.isSet())
      format.borderColor = 0xff000000;

    if (dataPointStyleExists && style.dataPoint.shapeProps.getOutlineProps() != null)
      format.shadowColor = driver.getChartmlDoc().getShadowColor();

    return format;
  }

  public void addLayer(float order, Layer layer) {
    orderedLayers.add(new OrderedLayer(order, layer));
  }

  /**
   * Bar layers are kept in both lists: barLayers for margin maths and orderedLayers for stacking.
   */
  public void addBarLayer(int order, BarLayer layer) {
    barLayers.add(layer);
    addLayer(order, layer);
  }

  public void addReversedBarLayer(int order, BarLayer layer) {
    reversedBarLayers.add(layer);
    // The 0.1 offset sorts a reversed bar layer just ahead of any layer with the same order, so
    // the stacking loop leaves it in front.
    addLayer(order - 0.1f, layer);
  }

  public ArrayList<BarLayer> getBarLayers() {
    return barLayers;
  }

  public ArrayList<BarLayer> getReversedBarLayers() {
    return reversedBarLayers;
  }

  public void setPercentStacked(boolean percentStacked) {
    this.percentStacked = percentStacked;
  }

  public void setAutoScaleUnit(double scaleUnit) {
    this.autoScaleUnit = scaleUnit;
  }

  public void setSeriesCount(int count) {
    this.seriesCount = count;
  }

  public int getSeriesCount() {
    return seriesCount;
  }

  public void setLabelsWrapped(boolean labelsWrapped) {
    this.labelsWrapped = labelsWrapped;
  }

  public boolean isLabelsWrapped() {
    return labelsWrapped;
  }


  @Override
  public ChartTextFormatter getTextRenderer() {
    return new ChartTextFormatter(getFillFactory(), driver.getScale());
  }

  /**
   * The chart background is copied into the plot area only when the plot-area shape sets a fill
   * but the document has no explicit plot-area fill.
   */
  @Override
  protected void setBackground(int backgroundColor) {
    super.setBackground(backgroundColor);
    ChartElement chartml = driver.getChartmlDoc();

    if (chartml.getPlotAreaShape() != null && chartml.getPlotAreaShape().isFillSet()) {
      if (!chartml.hasPlotAreaFill())
        ((XYChart) chart).getPlotArea().setBackground(backgroundColor, 0xFF000000, 0xFF000000);
    }
  }

  /**
   * Uses the gridline colours that gridProps took from the bottom axis and the chosen horizontal
   * grid axis in prepareChart.
   */
  public void applyGridColors() {
    ((XYChart) chart).getPlotArea().setGridColor(gridProps.getHorzMajor().color, gridProps.getVertMajor().color,
      gridProps.getHorzMinor().color, gridProps.getVertMinor().color);
  }

  /**
   * A snapshot of the current plot area in pixels; it is only accurate after the layout steps in
   * finishChart.
   */
  public java.awt.geom.Rectangle2D.Double getPlotAreaRect() {
    PlotArea plotArea = ((XYChart) chart).getPlotArea();

    return new java.awt.geom.Rectangle2D.Double(plotArea.getLeftX(),
      plotArea.getTopY(), plotArea.getWidth(), plotArea.getHeight());
  }

  /**
   * Pairs a ChartDirector layer with its stacking order; the order is a float so reversed bar
   * layers can sit between integer orders.
   */
  private static class OrderedLayer {
    private float order;
    private Layer layer;

    public OrderedLayer(float order, Layer layer) {
      this.order = order;
      this.layer = layer;
    }
  }

  /**
   * Mutable per-point colours and fills returned by getDataPointFormat. The border, text and
   * shadow colours start at the same constant.
   */
  public static class DataPointFormat {
    public int fillColor;
    public int borderColor = 0xffffffff;
    public int textColor = 0xffffffff;
    public int shadowColor = 0xffffffff;
    public BaseFill fill;
    public BaseFill outlineFill;

    public void setAllColors(int color) {
      borderColor = color;
      textColor = color;
      fillColor = color;
    }
  }

  /**
   * Mutable flag holder, so styleAxisLabels can record label visibility for an axis passed in by
   * the caller.
   */
  public static class ValueLabelState {
    private boolean valueLabels;

    public boolean hasValueLabels() {
      return valueLabels;
    }

    public void setHasValueLabels(boolean hasValueLabels) {
      this.valueLabels = hasValueLabels;
    }
  }
}
