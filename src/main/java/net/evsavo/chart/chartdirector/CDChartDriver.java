package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.SeriesColorPicker;
import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.EvsavoException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.xmlreport.FontMeasurer;

public abstract class CDChartDriver
{
  protected ChartDirectorRenderer driver;                        //the main chart driver.

  public static Log LOG = Log.getLogger(CDChartDriver.class);

  public static final String xyChartType = "XYChart";
  public static final String pieChartType = "PieChart";

  private static final ArrayList xyElementNames;
  private static final ArrayList pieElementNames;

  static
  {
    xyElementNames = new ArrayList();
    xyElementNames.add("barChart");
    xyElementNames.add("lineChart");
    xyElementNames.add("areaChart");
    xyElementNames.add("scatterChart");
    xyElementNames.add("bubbleChart");
    xyElementNames.add("area3DChart");
    xyElementNames.add("bar3DChart");
    xyElementNames.add("line3DChart");
    xyElementNames.add("bubble3DChart");
    xyElementNames.add("radarChart");
    xyElementNames.add("stockChart");
    xyElementNames.add("surfaceChart");
    xyElementNames.add("surface3DChart");

    pieElementNames = new ArrayList();
    pieElementNames.add("pieChart");
    pieElementNames.add("pie3DChart");
    pieElementNames.add("doughnutChart");
    pieElementNames.add("ofPieChart");
  }

  private static FontMeasurer textMeasurer = new FontMeasurer(0, null);
  protected BaseChart chart;
  protected ChartDataSets.DataSetList datasets;

  /**
   * Returns font to use to render the legend.
   * @return the font name mapped for the legend text.
   */
  public String getLegendFontName()
  {
    final IChartDataSet data = driver.getDataSet();

    List<IGraphDataSet> graphDataSetArray = data.graphs();
    String allLegendText = "";
    for (int gInd = 0; gInd < graphDataSetArray.size(); gInd++)
    {
      final IGraphDataSet graphDataSet = graphDataSetArray.get(gInd);
      ColumnMetaData[] metaData = graphDataSet.getColumnMetaData();

      // Only graph data sets with exactly three metadata columns add their point strings and
      // series titles to the legend text; other data sets add nothing.
      if (metaData.length == 3)
      {
        Iterator serIt = graphDataSet.getSeries().iterator();
        while (serIt.hasNext())
        {
          IChartSeries chartSeries = (IChartSeries) serIt.next();
          IChartPlotPoint[] plotPointArray = chartSeries.getPlotPoints();
          for (int ptInd = 0; ptInd < plotPointArray.length; ptInd++)
          {
            IChartPlotPoint plotPoint = plotPointArray[ptInd];
            try
            {
              // Every plot point's first column must be a string here; a non-string value stops
              // the whole lookup with an unchecked exception rather than being skipped.
              allLegendText += plotPoint.getString(0);
            }
            catch (IllegalOperationException ex)
            {
              throw new RuntimeException("Unexpected non-string value.", ex);
            }
          }
          allLegendText += chartSeries.getTitle();
        }
      }
    }
    // The joined legend text is handed to the measurer with "Calibri" as the requested font; with
    // no qualifying data sets that text is empty.
    return textMeasurer.mapFontName("Calibri", allLegendText);
  }

  protected ArrayList<File> files = new ArrayList<File>();

  public static class UnsupportedChartDirectorChartTypeException extends EvsavoException
  {
    public UnsupportedChartDirectorChartTypeException()
    {
    }

    public UnsupportedChartDirectorChartTypeException(String message)
    {
      super(message);
    }

    public UnsupportedChartDirectorChartTypeException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  /**
   * Creates a chart driver for a chart (of the type specified) and the driver used to initialize it.
   *
   * @param cdChartType the ChartDirector internal name for the chart type.
   * @param cdDriver    the main chart driver.
   * @return driver for the chart the given type.
   * @throws UnsupportedChartDirectorChartTypeException if the given type is not recognized or supported.
   */
  public static CDChartDriver createChartDriver(String cdChartType, ChartDirectorRenderer cdDriver)
          throws UnsupportedChartDirectorChartTypeException
  {
    if (xyChartType.equals(cdChartType))
      return new XYChartDriver(cdDriver);
    else
        if (pieChartType.equals(cdChartType))
      return new PieChartDriver(cdDriver);
    else
      throw new UnsupportedChartDirectorChartTypeException("Invalid chart type");
  }

  public CDChartDriver(ChartDirectorRenderer baseDriver)
  {
    driver = baseDriver;
  }

  /**
   * Creates the chart of the given size. You must cleanup with finishChart().
   */
  abstract public BaseChart createChart(int width, int height);

  abstract protected void prepareChart()
          throws TemplateParseException;

  abstract protected void finishChart();

  public void addDataSet(ChartDataSets.DataSetBase ds)
  {
    // The first data set added fixes the list type for this driver: category data gives bar
    // ranges, scatter data gives scatter ranges, and any other class leaves the list null.
    if (datasets == null)
    {
      // The check compares exact classes, so a subclass of either data set type is not matched and
      // creates no list.
      if (ds.getClass().equals(ChartDataSets.CategoryDataSet.class))
        datasets = new ChartDataSets.BarRanges();
      else
          if (ds.getClass().equals(ChartDataSets.ScatterDataSet.class))
        datasets = new ChartDataSets.ScatterRanges();
    }
    // Once the list exists, every later data set is added to it whatever its class.
    if (datasets != null)
      datasets.addDataset(ds);
    else
      DebugException2.breakIfDebug();
  }

  public ChartDataSets.DataSetList getDataSets()
  {
    return datasets;
  }

  /**
   * Returns the scatter datasets from the datasets.
   * @return the scatter datasets.
   */
  public ChartDataSets.ScatterRanges getPieDataSets()
  {
    // Despite the method name, this collects only the scatter data sets; it fails if no data set
    // was ever added, since the list is still null then.
    ChartDataSets.ScatterRanges ret = new ChartDataSets.ScatterRanges();
    for (Object ds : datasets.datasets)
      if (ds instanceof ChartDataSets.ScatterDataSet)
        ret.addDataset((ChartDataSets.ScatterDataSet) ds);
    return ret;
  }

  /**
   * Returns the category datasets from the datasets.
   * @return the category datasets.
   */
  public ChartDataSets.BarRanges getXYDataSets()
  {
    ChartDataSets.BarRanges ret = new ChartDataSets.BarRanges();
    // Only category data sets are copied into the result; any scatter entries in the shared list
    // are left out.
    for (Object ds : datasets.datasets)
      if (ds instanceof ChartDataSets.CategoryDataSet)
        ret.addDataset((ChartDataSets.DataSetBase) ds);
    return ret;
  }

  /**
   * Gets the CD chart type from the given OpenXML chart element.
   *
   * @param openXmlChartElement an OpenXML Package chart element name (e.g. barChart).
   * @return the name of the corresponding ChartDirector chart type.  Returns null if no mapping exists.
   * @throws IllegalArgumentException if the given parameter is null
   */
  public static String getChartTypeForElement(final String openXmlChartElement) throws IllegalArgumentException
  {
    if (openXmlChartElement == null)
      throw new IllegalArgumentException("OpenXML chart element cannot be null.");

    // Bar, line, area, scatter and bubble elements all map to the XY chart type; pie, 3D pie and
    // doughnut map to the pie type.
    if (xyElementNames.contains(openXmlChartElement))
    {
      return xyChartType;
    }
    else
    {
      if (pieElementNames.contains(openXmlChartElement))
      {
        return pieChartType;
      }
    }
    return null;
  }

  public SeriesColorPicker createChartWrapper()
  {
    return new SeriesColorPicker(driver.getChartmlDoc(), getFillFactory());
  }

  public Integer createFillColor(BaseFill fill)
  {
    return (Integer) getFillFactory().createFill(fill);
  }

  public Integer createFillColorInArea(BaseFill fill, Rectangle2D.Double area)
  {
    return (Integer) getFillFactory().createFill(fill, area);
  }

  public ChartFillFactory getFillFactory()
  {
    // A new factory is built on every call, using the document header scale at that moment.
    return new ChartFillFactory(this,
                                driver.getDocHeader().getTheme());
  }

  public ChartFillFactory getAlternateFillFactory()
  {
    return new ChartFillFactory.AlternateFillFactory(this,
                                                     driver.getDocHeader().getTheme());
  }

  //* Returns a text renderer used to format Word "rich text" for the data points.
  public ChartTextFormatter getTextRenderer()
  {
    return new ChartTextFormatter(getFillFactory(), driver.getScale());
  }

  public StringBuffer getDataLabelStyleText(SeriesDataLabels overrideProps, boolean addFont)
  {
    ChartStyle.ChartStyleSet dataLabelStyle = driver.getChartmlDoc().getChartStyle().dataLabel;
    TextRunProperties runProps;
    if (overrideProps != null && overrideProps.hasTextProps())
      runProps = overrideProps.resolveTextProps().getRunProperties();
    else
      runProps = dataLabelStyle.getDefaultRunProps();

    // When neither the override nor the default style has run properties, the result is an empty
    // buffer rather than a null.
    if (runProps == null)    //ensure no null properties are passed.
      return new StringBuffer();

    return getTextRenderer().propertiesToCdml(runProps, 0.0, addFont);
  }

  public StringBuffer getDataLabelStyleTextWithFont(SeriesDataLabels overrideProps)
  {
    return getDataLabelStyleText(overrideProps, true);
  }

  //* Helper method for calculating scale factors.
  public int twipsToPixels(int twips)
  {
    return (int) ChartConstants.twipsToPixels(twips, driver.getDpi());
  }

  public Rectangle2D.Double getChartBounds()
  {
    java.awt.geom.Rectangle2D.Double box = new Rectangle2D.Double();
    box.width = chart.getWidth();
    box.height = chart.getHeight();
    box.x = 0;
    box.y = 0;
    return box;
  }

  protected void setBackground(int backgroundColor)
  {
    chart.setBackground(backgroundColor);
  }

  //* Chartdir can only place the legend at the right, left, bottom, or top of the chart, not custom
  //* positions.  So figure out which edge the legend is closest to, and place it there.
  protected String getLegendPosition(ChartDirectorRenderer.LegendSettings lgd)
  {
    LayoutOverrides layoutOverrides = lgd.getLayoutOverrides();

    // Each value is how far one legend edge is from a chart edge, as a fraction of the chart; for
    // example left 0.8, width 0.15 gives 0.2 from the right edge and 0.95 from the left.
    double distLegLeftFromChartRight = 1.0 - layoutOverrides.getLeftPercent();
    double distLegRightFromChartLeft = layoutOverrides.getLeftPercent() + layoutOverrides.getWidthPercent();
    double distLegTopFromChartBottom = 1.0 - layoutOverrides.getTopPercent();
    double distLegBottomFromChartTop = layoutOverrides.getTopPercent() + layoutOverrides.getHeightPercent();

    // The legend goes to the edge with the smallest distance; on a tie the order of the checks
    // below decides, with right first.
    double smallestDist = Math.min(distLegBottomFromChartTop,
                                   Math.min(distLegLeftFromChartRight,
                                            Math.min(distLegRightFromChartLeft,
                                                     distLegTopFromChartBottom)));
    if (smallestDist == distLegLeftFromChartRight)
      return "r";
    else
        if (smallestDist == distLegRightFromChartLeft)
      return "l";
    else
          if (smallestDist == distLegBottomFromChartTop)
      return "t";
    else
            if (smallestDist == distLegTopFromChartBottom)
      return "b";
    else
      return "r";
  }
}
