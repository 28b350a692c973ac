package net.evsavo.chart.chartml.plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.chartml.ChartStyle;
import net.evsavo.chart.chartml.SeriesDataLabels;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * Plot-level model of one chart-type element; only the props object matching chartType is built,
 * the others stay null.
 */
public class ChartModel {
    /**
     * Actual type of chart (<c:barChart> vs <c:areaChart>, etc.), case sensitive, matches XML name.
     */
    private String chartType;

    /**
     * The varyColors element specifies whether different colors are
     * used for different data points. When the varyColors element is omitted, the
     * default value is false.
     * a_ST_Boolean (Boolean)
     * Boolean Value
     * Either 1/0 or on/off or true/false need to be checked.
     */
    private boolean varyColors = false;


    /********************************************************
     * Chart-type specific properties.
     ********************************************************/
    private BarChartProps barProps;
    private LineChartProps lineProps;
    private AreaChartProps areaProps;
    private PieChartProps pieProps;
    private BubbleChartProps bubbleProps;

    private SeriesDataLabels dataLabels;
    private List<SeriesDataLabels> dataLabelOverrides = new ArrayList<SeriesDataLabels>();

    public static final int DEFAULT_GAP_LIMIT = 45;

    /**
     * Maps series data to their shapes.  The key is the idx of the series.
     */
    private HashMap<Integer,ShapeProps> seriesShapeProps = new HashMap<Integer,ShapeProps>();


    public ChartModel(XmlElement2 ndChart, ChartStyle style, TextProperties globalTxPr) {
        // The element's local name decides which props class is built, e.g. "scatterChart" reuses
        // the line settings.
        // A 3-D element is drawn as its flat kind, so "3D" is removed: bar3DChart is read as barChart.
        chartType = ndChart.getName().replace("3D", "");

        if ("barChart".equals(chartType)) {
            barProps = new BarChartProps(ndChart);
        } else if ("lineChart".equals(chartType) || "scatterChart".equals(chartType) || "radarChart".equals(chartType) || "stockChart".equals(chartType)) {
            lineProps = new LineChartProps(ndChart);
        } else if ("areaChart".equals(chartType) || "surfaceChart".equals(chartType)) {
            areaProps = new AreaChartProps(ndChart);
        } else if ("pieChart".equals(chartType) || "doughnutChart".equals(chartType) || "ofPieChart".equals(chartType)) {
            pieProps = new PieChartProps(ndChart, style, globalTxPr);
        } else if ("bubbleChart".equals(chartType)) {
            bubbleProps = new BubbleChartProps(ndChart);
        }

        XmlElement2 ndVaryColors = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors");
        if (ndVaryColors != null) {
            String varyColorsVal = ndVaryColors.getAttributeValue("val");
            // Accepts the three true spellings 1, on and true; any other value, including a
            // missing attribute, means false.
            varyColors = ("1".equals(varyColorsVal) || "on".equals(varyColorsVal) || "true".equals(varyColorsVal));
        }

        // Chart-level data labels; stays null when c:dLbls is absent.
        XmlElement2 ndDlbls = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls");
        if (ndDlbls != null)
            dataLabels = new SeriesDataLabels(ndDlbls, style, globalTxPr);

        // handles overriding all "c:ser" elements to change label properties.
        XmlNodeList ndlsDLblOverrides = ndChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:ser/c:dLbls");
        if (ndlsDLblOverrides != null) {
            for (Iterator itNd = ndlsDLblOverrides.iterator(); itNd.hasNext();) {
                XmlElement2 nd = (XmlElement2) itNd.next();
                dataLabelOverrides.add(new SeriesDataLabels(nd, style, globalTxPr));
            }
        }

        // Loads series shapes for all chart types.
        XmlNodeList seriesElements = ndChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
        loadSeriesShapes(seriesElements);
    }


    /**
     * Maps each series c:idx to its c:spPr shape; series without c:spPr are left out, and a later
     * series with the same idx replaces an earlier one.
     */
    private void loadSeriesShapes(XmlNodeList seriesElements) {
        if (seriesElements == null)
            return;

        Iterator itDPt = seriesElements.iterator();
        while (itDPt.hasNext()) {
            XmlElement2 seriesElementOn = (XmlElement2) itDPt.next();

            XmlElement2 shapeElement = (XmlElement2) seriesElementOn.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:spPr");
            if (shapeElement == null)
                continue;

            ShapeProps shapeProps = ShapeProps.createFromXml(shapeElement.asXml(), ShapeProps.class);


            // Read only after c:spPr is found, so a series lacking c:idx fails here only if it
            // also has a shape.
            XmlElement2 seriesIdElement = (XmlElement2) seriesElementOn.selectSingleNodeWithNamespace("c",
                    "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
            Integer seriesId = Integer.parseInt(seriesIdElement.getAttributeValue("val"));

            if (shapeProps != null) {
                seriesShapeProps.put(seriesId, shapeProps);
            }
        }
    }


    public String getChartType() {
        return chartType;
    }

    public boolean isVaryColors() {
        return varyColors;
    }

    public SeriesDataLabels getDataLabels() {
        return dataLabels;
    }

    /**
     * Returns the live list, so changes by callers affect this model.
     */
    public List<SeriesDataLabels> getDataLabelOverrides() {
        return dataLabelOverrides;
    }

    /**
     * Returns the shape properties (c:spPr) of the series with the given idx, or null if it has none.
     */
    public ShapeProps getShapeProps(int seriesIndex) {
        // Null when the series had no c:spPr or its shape could not be built.
        return seriesShapeProps.get(seriesIndex);
    }

    public BarChartProps getBarProps() {
        return barProps;
    }

    public LineChartProps getLineProps() {
        return lineProps;
    }

    public AreaChartProps getAreaProps() {
        return areaProps;
    }

    public PieChartProps getPieProps() {
        return pieProps;
    }

    public BubbleChartProps getBubbleProps() {
        return bubbleProps;
    }
}
