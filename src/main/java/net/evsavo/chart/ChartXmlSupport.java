/*
 * Fills a chart XML template (a DrawingML c:chartSpace) with the data of an IChartDataSet and
 * returns the updated XML. Control enters through generateChartXml or buildChartTagResult, which
 * drive ChartXmlGenerator.build. That method parses the template, fixes the date1904 flag, turns
 * the data into DataGraph, DataSeries and DataRow objects, aligns their x values and sorts them by
 * date where needed. It then reuses or creates one chart element per graph in the plot area, binds
 * axes through the AxisSet subclasses and writes each series as literal points, optionally
 * dropping whole series above a point limit. The static block fills shared lookup tables once, and
 * every later step reads them.
 */
package net.evsavo.chart;

import com.itextpdf.text.BadElementException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ChartTypeConverter;
import net.evsavo.chart.chartml.TinyChartMl;
import net.evsavo.chart.datasource.ColumnMetaData;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.chart.datasource.sample.SampleDataSource;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ArrayChecks;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;

/**
 * Holds only static helpers and nested types. Its shared state is the lookup tables filled by the
 * static block below, and nothing changes them after class initialisation.
 */
public class ChartXmlSupport
{
    /**
     * One generator shared by every call to nextRandomString, so new axis ids are signed decimal
     * integers such as "-1530297611" or "42".
     */
    private static final Random random = new Random();

    /**
     * Each namespace string is bound to a prefix in the XPath calls below: c for chart elements, a
     * for drawing text and colour, wp for drawing properties. Every query on chart parts passes
     * chartNamespace together with the prefix c.
     */
    public static final String chartNamespace = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    public static final String chartDrawingNamespace = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";
    public static final String drawingMainNamespace = "http://schemas.openxmlformats.org/drawingml/2006/main";
    public static final String wordprocessingDrawingNamespace = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
    public static final String markupCompatibilityNamespace = "http://schemas.openxmlformats.org/markup-compatibility/2006";
    public static final String chart14Namespace = "http://schemas.microsoft.com/office/drawing/2007/8/2/chart";

    /**
     * Selects every c:f formula element at any depth of a chart document. It only resolves when
     * the prefix c is bound to chartNamespace.
     */
    public static final String formulaXPath = "//c:f";
    
    /**
     * Prefix-to-namespace table that the static block fills with the entries mc, c and c14.
     */
    public static final HashMap<String, String> namespaceMap = new HashMap<String, String>();

    /**
     * Local element names for plot-area axes. createAxis builds its new axes under these names,
     * and the axis sets compare existing axes against them: valAx is the only kind a scatter axis
     * or a dependent axis may bind to.
     */
    public static final String catAxNodeName = "catAx";
    public static final String dateAxNodeName = "dateAx";
    public static final String serAxNodeName = "serAx";
    public static final String valAxNodeName = "valAx";

    /**
     * One-letter side codes. The same values serve both legend positions and c:axPos values, so
     * the axis helpers below compare axPos against legendPosRight and legendPosTop to decide
     * whether an axis sits at the far edge.
     */
    public static final String legendPosLeft = "l";
    public static final String legendPosRight = "r";
    public static final String legendPosBottom = "b";
    public static final String legendPosTop = "t";

    /**
     * Attribute values for label and data-label positions, kept next to the other DrawingML value
     * constants.
     */
    public static final String labelPosBottom = "b";
    public static final String dataLabelBestFit = "bestFit";
    public static final String dataLabelCenter = "ctr";
    public static final String dataLabelInBase = "inBase";
    public static final String dataLabelInEnd = "inEnd";
    public static final String dataLabelPosLeft = "l";
    public static final String dataLabelOutEnd = "outEnd";
    public static final String dataLabelPosRight = "r";
    public static final String dataLabelPosTop = "t";

    /**
     * Local names of the chart-type elements that can sit inside c:plotArea. They are the keys of
     * chartTypeInfos and of the axis-set factory table, and they are compared with
     * XmlElement2.getName(), which yields the name without its prefix.
     */
    public static final String areaChartName = "areaChart";
    public static final String area3DChartName = "area3DChart";
    public static final String barChartName = "barChart";
    public static final String bar3DChartName = "bar3DChart";
    public static final String bubbleChartName = "bubbleChart";
    public static final String doughnutChartName = "doughnutChart";
    public static final String lineChartName = "lineChart";
    public static final String line3DChartName = "line3DChart";
    public static final String pieChartName = "pieChart";
    public static final String pie3DChartName = "pie3DChart";
    public static final String ofPieChartName = "ofPieChart";
    public static final String radarChartName = "radarChart";
    public static final String scatterChartName = "scatterChart";
    public static final String stockChartName = "stockChart";
    public static final String surfaceChartName = "surfaceChart";
    public static final String surface3DChartName = "surface3DChart";

    public static final String newLineMarker = "%WR_NEW_LINE%";

    /**
     * Membership lists behind isAreaBarLineChart, isBarChart and isScatterOrBubbleChart. Each
     * includes the 3-D element names, so a bar3DChart counts as a bar chart.
     */
    private static ArrayList areaBarLineChartNames;
    private static ArrayList<String> barChartNames;
    private static ArrayList scatterBubbleChartNames;

    /**
     * Values written to or compared with c:grouping. The tag-to-grouping map in the static block
     * translates tag subtypes into these values.
     */
    public static final String groupingStandard = "standard";
    public static final String groupingClustered = "clustered";
    public static final String groupingStacked = "stacked";
    public static final String groupingPercentStacked = "percentStacked";

    /**
     * chartTypeInfos is keyed by chart element name and tells findExistingCharts which plot-area
     * children are charts, and buildInternal where new c:ser nodes go and which element holds each
     * data column. chartTypeMappings is keyed by tag type ("bar", "bar:3d", "xy"…) and gives the
     * element name plus the subtype element and its value map.
     */
    private static Map chartTypeInfos;
    private static Map chartTypeMappings;

    /**
     * One layout record per chart element kind, filled in the static block and also stored in
     * chartTypeInfos.
     */
    private static final ChartTypeInfo area3DChartInfo;
    private static final ChartTypeInfo areaChartInfo;
    private static final ChartTypeInfo bar3DChartInfo;
    private static final ChartTypeInfo barChartInfo;
    private static final ChartTypeInfo bubbleChartInfo;
    private static final ChartTypeInfo doughnutChartInfo;
    private static final ChartTypeInfo line3DChartInfo;
    private static final ChartTypeInfo lineChartInfo;
    private static final ChartTypeInfo pie3DChartInfo;
    private static final ChartTypeInfo pieChartInfo;
    private static final ChartTypeInfo radarChartInfo;
    private static final ChartTypeInfo scatterChartInfo;
    private static final ChartTypeInfo stockChartInfo;
    private static final ChartTypeInfo surface3DChartInfo;
    private static final ChartTypeInfo surfaceChartInfo;

    /**
     * Of-pie charts are picked through ChartTag.isOfPie in buildChartElements rather than through
     * a key in chartTypeMappings, so their mapping is held apart.
     */
    private static ChartTypeMapping ofPieChartMapping;

    /**
     * Runs once when the class loads. Everything else in the class reads these tables without
     * changing them.
     */
    static
    {
        // Prefixes c, mc and c14 point to the chart, markup-compatibility and chart14 namespaces.
        namespaceMap.put("mc", markupCompatibilityNamespace);
        namespaceMap.put("c", chartNamespace);
        namespaceMap.put("c14", chart14Namespace);

        // Area, bar and line element names, both 2-D and 3-D.
        areaBarLineChartNames = new ArrayList();
        areaBarLineChartNames.add(areaChartName);
        areaBarLineChartNames.add(area3DChartName);
        areaBarLineChartNames.add(barChartName);
        areaBarLineChartNames.add(bar3DChartName);
        areaBarLineChartNames.add(lineChartName);
        areaBarLineChartNames.add(line3DChartName);


        // Only barChart and bar3DChart; a column chart uses the same elements, with c:barDir set
        // to "col".
        barChartNames = new ArrayList<String>();
        barChartNames.add(barChartName);
        barChartNames.add(bar3DChartName);

        scatterBubbleChartNames = new ArrayList();
        scatterBubbleChartNames.add(scatterChartName);
        scatterBubbleChartNames.add(bubbleChartName);

        // Each ChartTypeInfo gets four things: the elements that may precede the c:ser nodes, the
        // series element name, one data element name per data column, and the elements that follow
        // the series. For example, column 0 of an area graph is written under c:cat and column 1
        // under c:val.
        area3DChartInfo = new ChartTypeInfo(
                new String[]{"grouping", "varyColors"},
                "c:area3DChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        areaChartInfo = new ChartTypeInfo(
                new String[]{"grouping", "varyColors"},
                "c:areaChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        bar3DChartInfo = new ChartTypeInfo(
                new String[]{"barDir", "grouping"},
                "c:bar3DChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        // Worked case: a barChart whose children are barDir, grouping, varyColors, gapWidth and
        // axId gets its new c:ser nodes at position 3, after varyColors and before gapWidth.
        barChartInfo = new ChartTypeInfo(
                new String[]{"barDir", "grouping", "varyColors"},
                "c:barChart",
                new String[]{"c:cat", "c:val"},
                new String[]{"dLbls", "gapWidth", "overlap"});

        // The series data columns are written in the order "xVal, yVal, bubbleSize".
        bubbleChartInfo = new ChartTypeInfo(
                new String[]{"varyColors"},
                "c:bubbleChart",
                new String[]{"c:xVal", "c:yVal", "c:bubbleSize"},
                new String[]{});
        doughnutChartInfo = new ChartTypeInfo(
                new String[]{"varyColors"},
                "c:doughnutChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        line3DChartInfo = new ChartTypeInfo(
                new String[]{"barDir", "grouping", "varyColors"},
                "c:line3DChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        lineChartInfo = new ChartTypeInfo(
                new String[]{"grouping", "varyColors"},
                "c:lineChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        pie3DChartInfo = new ChartTypeInfo(
                new String[]{"varyColors"},
                "c:pie3DChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        pieChartInfo = new ChartTypeInfo(
                new String[]{"varyColors"},
                "c:pieChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        radarChartInfo = new ChartTypeInfo(
                new String[]{"radarStyle", "varyColors"},
                "c:radarChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});

        // The series data columns are written in the order "xVal, yVal".
        scatterChartInfo = new ChartTypeInfo(
                new String[]{"scatterStyle", "varyColors"},
                "c:scatterChart",
                new String[]{"c:xVal", "c:yVal"},
                new String[]{});
        // A stock series holds a value for each of its high, low, close (open, volume) columns.
        stockChartInfo = new ChartTypeInfo(
                new String[]{},
                "c:stockChart",
                new String[]{"c:cat", "c:val", "c:val", "c:val", "c:val", "c:val"},
                new String[]{});
        surface3DChartInfo = new ChartTypeInfo(
                new String[]{"wireframe"},
                "c:surface3DChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});
        surfaceChartInfo = new ChartTypeInfo(
                new String[]{"wireframe"},
                "c:surfaceChart",
                new String[]{"c:cat", "c:val"},
                new String[]{});

        // Keyed by the same names that getName() returns for plot-area children, so a lookup that
        // misses means "not a chart element" to findExistingCharts and buildInternal.
        chartTypeInfos = new HashMap();
        chartTypeInfos.put(area3DChartName, area3DChartInfo);
        chartTypeInfos.put(areaChartName, areaChartInfo);
        chartTypeInfos.put(bar3DChartName, bar3DChartInfo);
        chartTypeInfos.put(barChartName, barChartInfo);
        chartTypeInfos.put(bubbleChartName, bubbleChartInfo);
        chartTypeInfos.put(doughnutChartName, doughnutChartInfo);
        chartTypeInfos.put(line3DChartName, line3DChartInfo);
        chartTypeInfos.put(lineChartName, lineChartInfo);
        chartTypeInfos.put(pie3DChartName, pie3DChartInfo);
        chartTypeInfos.put(pieChartName, pieChartInfo);
        chartTypeInfos.put(radarChartName, radarChartInfo);
        chartTypeInfos.put(scatterChartName, scatterChartInfo);
        chartTypeInfos.put(stockChartName, stockChartInfo);
        chartTypeInfos.put(surface3DChartName, surface3DChartInfo);
        chartTypeInfos.put(surfaceChartName, surfaceChartInfo);

        // Starts empty. The first mapping that receives it (bubble) has no subtype element, so the
        // map is never read for that mapping.
        Map styles = new HashMap();

        chartTypeMappings = new HashMap();

        // Maps a tag subtype to a c:grouping value, e.g. "100-stacked" to percentStacked. One map
        // object is shared by the area, bar, column and line mappings.
        Map chartTagToChartmlSubtypeMap = new HashMap();
        chartTagToChartmlSubtypeMap.put("100-stacked", groupingPercentStacked);
        chartTagToChartmlSubtypeMap.put("stacked", groupingStacked);
        chartTagToChartmlSubtypeMap.put("clustered", groupingClustered);
        chartTagToChartmlSubtypeMap.put("standard", groupingStandard);
        // "bar" and "column" both map to barChart, and their 3-D forms to bar3DChart. The two are
        // told apart later by setBarDirection, which writes c:barDir "bar" or "col".
        chartTypeMappings.put("area", new ChartTypeMapping("areaChart", "grouping", chartTagToChartmlSubtypeMap));
        chartTypeMappings.put("area:3d", new ChartTypeMapping("area3DChart", "grouping", chartTagToChartmlSubtypeMap));
        chartTypeMappings.put("bar", new ChartTypeMapping("barChart", "grouping", chartTagToChartmlSubtypeMap));
        chartTypeMappings.put("bar:3d", new ChartTypeMapping("bar3DChart", "grouping", chartTagToChartmlSubtypeMap));
        chartTypeMappings.put("column", new ChartTypeMapping("barChart", "grouping", chartTagToChartmlSubtypeMap));
        chartTypeMappings.put("column:3d", new ChartTypeMapping("bar3DChart", "grouping", chartTagToChartmlSubtypeMap));

        // the line subtypes are added to the same grouping map
        chartTagToChartmlSubtypeMap.put("line-markers", groupingStandard);
        // These keys are put into the map object that the area, bar and column mappings already
        // hold, so those mappings also accept "line-markers", "stacked-markers" and
        // "100-stacked-markers".
        chartTagToChartmlSubtypeMap.put("stacked-markers", groupingStacked);
        chartTagToChartmlSubtypeMap.put("100-stacked-markers", groupingPercentStacked);
        chartTypeMappings.put("line", new ChartTypeMapping("lineChart", "grouping", chartTagToChartmlSubtypeMap));
        chartTypeMappings.put("line:3d", new ChartTypeMapping("line3DChart", "grouping", chartTagToChartmlSubtypeMap));

        // A null subtype element makes any existing bubbleChart match in buildChartElements,
        // whatever its style.
        chartTypeMappings.put("bubble", new ChartTypeMapping("bubbleChart", null, styles));

        // A new map for bubble:3d, whose subtype element is bubble3D. The "standard" subtype maps
        // to the value "1".
        styles = new HashMap();
        styles.put("standard", "1");
        chartTypeMappings.put("bubble:3d", new ChartTypeMapping("bubbleChart", "bubble3D", styles));

        // Doughnut and pie mappings share the bubble:3d map but have a null subtype element, so
        // the map is not consulted for them.
        chartTypeMappings.put("doughnut", new ChartTypeMapping("doughnutChart", null, styles));
        chartTypeMappings.put("pie", new ChartTypeMapping("pieChart", null, styles));
        chartTypeMappings.put("pie:3d", new ChartTypeMapping("pie3DChart", null, styles));

        // Of-pie maps the subtype "bar" to ofPieType "bar" and "pie-pie" to "pie".
        styles = new HashMap();
        styles.put("bar", "bar");
        styles.put("pie-pie", "pie");
        ofPieChartMapping = new ChartTypeMapping("ofPieChart", "ofPieType", styles);

        // Radar style values. The stock and surface mappings below share this map object but have
        // no subtype element.
        styles = new HashMap();
        styles.put("filled", "filled");
        styles.put("markers", "marker");
        styles.put("standard", "standard");
        chartTypeMappings.put("radar", new ChartTypeMapping("radarChart", "radarStyle", styles));

        chartTypeMappings.put("stock", new ChartTypeMapping("stockChart", null, styles));
        chartTypeMappings.put("surface", new ChartTypeMapping("surfaceChart", null, styles));

        // Scatter tag subtypes and their c:scatterStyle values, e.g. "markers-smooth" becomes
        // "smoothMarker" and "straight" becomes "line".
        styles = new HashMap();
        styles.put("straight", "line");
        styles.put("markers-straight", "lineMarker");
        styles.put("markers", "marker");
        styles.put("smooth", "smooth");
        styles.put("markers-smooth", "smoothMarker");
        // The tag type "xy" maps to scatterChart.
        chartTypeMappings.put("xy", new ChartTypeMapping("scatterChart", "scatterStyle", styles));
    }

    /**
     * Produces a new axis id as a decimal string of one random int, so ids may be negative.
     */
    private static String nextRandomString()
    {
        return Integer.toString(random.nextInt());
    }

    /**
     * Maps a tag type to a 2-D chart element name using the first entry of ChartTag.effectiveType.
     * "column" and "bar" both give barChart, and no 3-D name is ever returned. The DataGraph
     * constructor uses the result to choose an axis-set factory, e.g. "xy" gives scatterChart and
     * then a ScatterAxisSet.
     */
    public static String toChartMlType(String type)
    {
        // Only the base type in slot 0 is read; any subtype in later slots does not affect the
        // result.
        String[] effectiveTypes = ChartTag.effectiveType(type);
        String tagBaseType = effectiveTypes[0];

        if ("area".equals(tagBaseType))
            return ChartXmlSupport.areaChartName;
        if ("bar".equals(tagBaseType))
            return ChartXmlSupport.barChartName;
        if ("bubble".equals(tagBaseType))
            return ChartXmlSupport.bubbleChartName;
        if ("column".equals(tagBaseType))
            return ChartXmlSupport.barChartName;
        if ("doughnut".equals(tagBaseType))
            return ChartXmlSupport.doughnutChartName;
        if ("line".equals(tagBaseType))
            return ChartXmlSupport.lineChartName;
        if ("pie".equals(tagBaseType))
            return ChartXmlSupport.pieChartName;
        if ("radar".equals(tagBaseType))
            return ChartXmlSupport.radarChartName;
        if ("stock".equals(tagBaseType))
            return ChartXmlSupport.stockChartName;
        if ("surface".equals(tagBaseType))
            return ChartXmlSupport.surfaceChartName;
        if ("xy".equals(tagBaseType))
            return ChartXmlSupport.scatterChartName;

        // Every base type not listed above, including ones with no chart element here, is
        // rejected.
        throw new IllegalArgumentException("Invalid chart tag type.");
    }

    /**
     * These predicates look only at the element's local name, never at its children.
     */
    public static boolean isDoughnutChart(XmlElement2 ndChart)
    {
        return ChartXmlSupport.doughnutChartName.equals(ndChart.getName());
    }

    /**
     * Counts pie, pie3D and of-pie elements as pie charts.
     */
    public static boolean isPieChart(XmlElement2 ndChart)
    {
        return ChartXmlSupport.pieChartName.equals(ndChart.getName()) || ChartXmlSupport.pie3DChartName.equals(ndChart.getName())
                || ChartXmlSupport.ofPieChartName.equals(ndChart.getName());
    }

    /**
     * A list lookup on the element name against areaBarLineChartNames.
     */
    public static boolean isAreaBarLineChart(XmlElement2 ndChart)
    {
        return areaBarLineChartNames.contains(ndChart.getName());
    }

    public static boolean isBarChart(XmlElement2 ndChart)
    {
        return barChartNames.contains(ndChart.getName());
    }

    public static boolean isScatterOrBubbleChart(XmlElement2 ndChart)
    {
        return scatterBubbleChartNames.contains(ndChart.getName());
    }

    /**
     * Returns "left" or "right" for the axis referenced by the chart's second c:axId: "right" when
     * that axis has axPos r or t, otherwise "left". Pie, pie3D, of-pie and doughnut charts give
     * null. The chart must hold at least two c:axId children whose ids match axes in the plot
     * area.
     */
    public static String getValueAxisSide(XmlElement2 ndPlotArea, XmlElement2 ndChart)
    {
        String axPos = null;

        // pie and doughnut charts have no axes
        if (!isPieChart(ndChart) && !isDoughnutChart(ndChart))
        {
            //the value axis side will either be in left or right glued to the last plotted chart using axes id[2] in plot area
            XmlElement2 ndDepAxId = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axId[2]");
            // The second c:axId of a chart is taken as its dependent (value) axis.
            String idDepAx = ndDepAxId.getAttributeValue("val");

            // The predicate requires both a matching c:axId and a c:axPos child. Chart elements
            // also hold c:axId children, so only an axis element can satisfy it.
            XmlElement2 ndDepAx = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[" + "c:axId/@val='" + idDepAx + "' and c:axPos]");
            XmlElement2 ndAxPos = (XmlElement2) ndDepAx.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
            axPos = ndAxPos.getAttributeValue("val");

            // Worked case: axPos "b" or "l" gives "left", while "r" or "t" gives "right".
            return (!ChartXmlSupport.legendPosRight.equals(axPos) && !ChartXmlSupport.legendPosTop.equals(axPos)) ? "left" : "right";
        }
        return axPos;
    }

    /**
     * Returns "bottom" or "top" for the axis referenced by the chart's first c:axId: "top" when
     * that axis has axPos r or t. Pie and doughnut charts give null. The plot area must hold a
     * child whose name contains "Chart" and which has a c:axId.
     */
    public static String getCategoryAxisSide(XmlElement2 ndPlotArea, XmlElement2 ndChart)
    {
        String axPos = null;

        // pie and doughnut charts have no axes
        if (!isPieChart(ndChart) && !isDoughnutChart(ndChart))
        {
            //the category axis side is read from the axis referenced by axId[1] of the chart
            XmlElement2 ndChartFirst = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[contains(name(),'Chart')]");
            XmlElement2 ndFirstIndAxId = (XmlElement2) ndChartFirst.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axId[1]");

            String idFirstIndAx = ndFirstIndAxId.getAttributeValue("val");

            // The first c:axId of a chart is taken as its independent (category) axis.
            XmlElement2 ndIndAxId = (XmlElement2) ndChart.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axId[1]");
            String idIndAx = ndIndAxId.getAttributeValue("val");

            XmlElement2 ndIndAx = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[c:axId/@val='" + idIndAx + "' and c:axPos]");
            XmlElement2 ndAxPos = (XmlElement2) ndIndAx.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
            axPos = ndAxPos.getAttributeValue("val");
            // Worked case: axPos "l" maps to "bottom" and "t" maps to "top".
            return (!ChartXmlSupport.legendPosRight.equals(axPos) && !ChartXmlSupport.legendPosTop.equals(axPos)) ? "bottom" : "top";
        }

        return axPos;
    }


    /**
     * Wraps ChartXmlGenerator for callers that want only the XML text. No point limit is set, so
     * maxPointLimit stays 0, limitPoints is skipped and the removal counts are dropped.
     */
    public static String generateChartXml(String chartXmlString, ChartTag tag, IChartDataSet chartData, int templateOfficeVersion) throws TinyException, IOException, DataSourceException, BadElementException
    {
        // A fresh generator per call, so the counters of one call never carry into the next.
        ChartXmlGenerator generator = new ChartXmlGenerator();
        ChartXmlResult result = generator.setChartXml(chartXmlString)
                                         .setTag(tag)
                                         .setChartData(chartData)
                                         .setTemplateOfficeVersion(templateOfficeVersion)
                                         .build();
        // Serialises the changed document with the option value false passed to toXmlString.
        return result.document.toXmlString(false);
    }

    /**
     * Sorts every series of every graph in place by the date in row column 0. buildInternal calls
     * it only for date-based tags, after alignment, so rows added by alignment are sorted too.
     */
    private static void sortDateSeries(DataGraph[] dataGraphs)
    {
        for (int graphInd = 0; graphInd < dataGraphs.length; ++graphInd)
        {
            DataGraph graphOn = dataGraphs[graphInd];
            for (int serInd = 0; serInd < graphOn.seriesCount(); ++serInd)
            {
                DataSeries serOn = graphOn.getSeries(serInd);
                serOn.sortByDate();
            }
        }
    }

    /**
     * For templates older than Office version 14, explicitly sets the date1904 option to 0.
     */
    private static void setDate1904Flag(int templateOfficeVersion, XmlDocument chartDoc)
    {
        if (templateOfficeVersion < 14)
        {
            // For an existing element, the val attribute is removed and set again, so a template
            // carrying val="1" ends up with val="0".
            XmlElement2 elemDate = (XmlElement2) chartDoc.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "/c:chartSpace/c:date1904");
            if (elemDate != null)
            {
                elemDate.removeAttribute("val");
                elemDate.addAttributeChecked("val", "0");
            } else
            {
                // With no c:date1904 element, one is created as the first child of c:chartSpace.
                XmlElement2 elemRoot = (XmlElement2) chartDoc.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "/c:chartSpace");
                elemDate = elemRoot.insertElement(0, ChartXmlSupport.chartNamespace, "c:date1904");
                elemDate.addAttributeChecked("val", "0");
            }
        }
    }

    /**
     * Decides whether date serials must be shifted to the 1904 system. buildInternal calls
     * setDate1904Flag first, so for templates below 14 the element already says 0, and this method
     * returns false before reading it.
     */
    private static boolean hasDate1904(XmlDocument chartDoc, int templateOfficeVersion)
    {
        // Templates older than version 14 are always treated as 1900-based.
        if (templateOfficeVersion < 14) return false;

        XmlElement2 elemDate = (XmlElement2) chartDoc.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "/c:chartSpace/c:date1904");
        // An element with no val, or an empty val, counts as true because parseBoolean is given
        // the default true. So <c:date1904/> selects 1904 dates, while val="0" or "false" does
        // not.
        return (elemDate != null) && parseBoolean(elemDate.getAttributeValue("val"), true);
    }

    /**
     * Builds one DataGraph per graph data set, in the same order as chartData.graphs(). Each
     * series becomes a DataSeries and each plot point becomes a DataRow with one cell fewer than
     * the data set has columns. Cell n takes its value from point column n and its type from
     * metadata column n+1; e.g. a data set with 3 columns yields 2-cell rows typed by metadata
     * columns 1 and 2.
     */
    public static DataGraph[] buildDataGraphs(IChartDataSet chartData, boolean isDate1904)
    {
        // The array length comes from graphs().size(), and each slot is filled in the loop that
        // follows.
        DataGraph[] dataGraphs = new DataGraph[chartData.graphs().size()];
        for (int graphDataSetInd = 0; graphDataSetInd < chartData.graphs().size(); ++graphDataSetInd)
        {
            IGraphDataSet graphDataSet = chartData.graphs().get(graphDataSetInd);
            int numCols = graphDataSet.getNumColumns();
            // The DataGraph constructor also picks and configures the graph's axis set, and it
            // sizes columnMetadata to numCols - 1.
            dataGraphs[graphDataSetInd] = new DataGraph(graphDataSet);

            Iterator itSeries = graphDataSet.getSeries().iterator();
            while (itSeries.hasNext())
            {
                IChartSeries series = (IChartSeries) itSeries.next();
                // Title and the open/high/low/close/volume tag are copied from the source series;
                // rows are added below.
                DataSeries dataSeries = new DataSeries(series.getTitle(), series.getOHLCV());
                dataGraphs[graphDataSetInd].addSeries(dataSeries);
                // Output the data in this series.
                for (int ptInd = 0; ptInd < series.getPlotPoints().length; ++ptInd)
                {
                    // TODO: support nulls other than #N/A
                    IChartPlotPoint pointOn = series.getPlotPoints()[ptInd];

                    /*
                     * The column metadata decides how each value is written. Null dates and
                     * null, infinite or NaN numbers are written as null.
                     */
                    DataRow datasetRow = new DataRow(numCols - 1);
                    // The row is added before its cells are set. Rows keep the order of the plot
                    // points until alignment or date sorting reorders them.
                    dataSeries.addRow(datasetRow);
                    // Both error values may be null. DataSeries.hasErrorBars later decides from
                    // the first row alone whether the series gets c:errBars.
                    datasetRow.setErrorValues(pointOn.getErrUp(), pointOn.getErrDown());
                    for (int colIndex = 0; colIndex < numCols - 1; ++colIndex)
                    {
                        // Metadata is read one column to the right of the cell index, since column
                        // 0 of the data set is skipped in this layout.
                        ColumnMetaData meta = graphDataSet.getColumnMetaData()[colIndex + 1];
                        // Column metadata is recorded from the first point only and is never
                        // overwritten afterwards. The array is the same object the axis set
                        // received, so the axis set sees these types as well.
                        if (ptInd == 0 && dataGraphs[graphDataSetInd].columnMetadata[colIndex] == null)
                            dataGraphs[graphDataSetInd].columnMetadata[colIndex] = meta;
                        String textValue;
                        // The column type decides the text written later: types 0 and 2 use
                        // toString, 3 becomes a date serial and 1 becomes a number. Any null text
                        // is written as "#N/A" by buildInternal.
                        switch (meta.getType())
                        {
                            case 0:
                            case 2:
                                // Type 0 is handled like type 2 but reported through
                                // DebugException2.breakIf.
                                DebugException2.breakIf(meta.getType() == 0);
                                Object val0 = pointOn.getObject(colIndex);
                                textValue = val0 == null ? null : val0.toString();
                                break;
                            case 3: // date
                                try
                                {
                                    EvsavoDateTime val1 = pointOn.getDate(colIndex);
                                    if (val1 == null)
                                        textValue = null;
                                    else
                                    {
                                        // Takes the date as a spreadsheet serial number,
                                        // 1900-based.
                                        double date = val1.getExcelDatetime(true);
                                        // Shifts the serial into the 1904 system by 1462 days,
                                        // e.g. 45000.0 becomes 43538.0.
                                        if (isDate1904)
                                            date -= 1462.0;
                                        textValue = Double.toString(date);
                                    }
                                } catch (IllegalOperationException ex)
                                {
                                    throw new RuntimeException("Unexpected non-date value. {C71990F3-EDC5-4718-A996-4087E0796B05}", ex);
                                }
                                break;
                            case 1: // number
                                try
                                {
                                    Number val2 = pointOn.getNumber(colIndex);
                                    // Infinite and NaN numbers become null text, like missing
                                    // ones, so all three show up as "#N/A" points.
                                    if (val2 == null || NumberUtils.isInfinite(val2) || NumberUtils.isNaN(val2))
                                        textValue = null;
                                    else
                                        textValue = val2.toString();
                                } catch (IllegalOperationException ex)
                                {
                                    throw new RuntimeException("Unexpected non-number value. {0442716D-5314-4787-BE76-0D740E207CB1}", ex);
                                }
                                break;
                            default:
                                throw new RuntimeException("unknown data type " + meta.getType());
                        }

                        // Stores both the written text and the raw object. Alignment compares the
                        // raw x objects, and date sorting unboxes them.
                        datasetRow.setCell(colIndex, textValue, pointOn.getObject(colIndex));
                    }
                }
            }
        }
        return dataGraphs;
    }

    // Aligns series so that each series has the same number of points and the points are in corresponding
    // order; cannot handle case where graph x-axis type is Category
    public static void alignSeriesRows(DataGraph[] dataGraphs)
    {
        // X axes are handled separately, so do top and bottom separately.
        String[] xSides = new String[]{"bottom", "top"};
        // Works per x-axis side ("bottom" then "top", as returned by DataGraph.getXAxSide). Within
        // a side, every qualifying series is rebuilt to follow the ordered union of x values.
        // Worked case: series A has x {p, q} and series B has {q, r}; the union is {p, q, r} in
        // first-seen order, both series end with three rows, and the cells of rows they lacked are
        // written as "#N/A".
        for (int sidei = 0; sidei < xSides.length; ++sidei)
        {
            // First find the superset of the x values for the top and bottom X axes separately.
            DataRow[] allXVals = collectXAxisRows(dataGraphs, xSides[sidei]);

            // Graphs with no column metadata, on the other side, or with an x type other than 2 or
            // 3 keep their rows untouched.
            for (int indexGraph = 0; indexGraph < dataGraphs.length; ++indexGraph)
            {
                DataGraph dataGraph = dataGraphs[indexGraph];
                // A graph whose first column never received metadata, because it had no points, is
                // left out.
                if (dataGraph.columnMetadata.length == 0 || dataGraph.columnMetadata[0] == null)
                    continue;
                if (!xSides[sidei].equals(dataGraph.getXAxSide()))
                    continue;
                // only x values of type 2 or 3 (date) are aligned
                if (dataGraph.columnMetadata[0].getType() != 2 &&
                        dataGraph.columnMetadata[0].getType() != 3)
                    continue;

                // Each series is replaced, not edited, so the row order of the result follows
                // allXVals exactly.
                for (int indexSeries = 0; indexSeries < dataGraph.seriesCount(); ++indexSeries)
                {
                    DataSeries seriesOn = dataGraph.getSeries(indexSeries);
                    // The replacement starts empty and keeps the title and ohlcv of the series it
                    // replaces.
                    DataSeries replacementSeries = new DataSeries(seriesOn.title, seriesOn.ohlcv);
                    for (int rowInd = 0; rowInd < allXVals.length; ++rowInd)
                    {
                        // Check if there is an entry for the x value of this row.
                        // Then conditionally insert the data from allXVals into the DataSeries, one row
                        // at a time, in the correct ordinal position.
                        DataRow rowOn = allXVals[rowInd];
                        // The union row supplies both the text and the raw value of the x cell.
                        String label = rowOn.getText(0);
                        // Lookup is by the text of column 0, while the union was built by raw
                        // value, so two rows match only when their texts are equal too.
                        int ind = seriesOn.findRowIndex(label);
                        if (ind == -1)
                        {
                            // Adding the gap to the original series as well keeps that series' row
                            // count and later lookups consistent. Its column count comes from row
                            // 0, so a series must hold at least one row.
                            seriesOn.insertRow(rowInd, label, rowOn.getValue(0));
                            // The gap row has the x label in cell 0 and null in every other cell,
                            // so those cells are written as "#N/A". It carries no error values.
                            replacementSeries.insertRowWithCount(rowInd, label, rowOn.getValue(0), seriesOn.getRow(0).getColumnCount());
                        } else
                        {
                            // The existing row object, with its error values, is moved into the
                            // replacement unchanged.
                            DataRow indData = seriesOn.getRow(ind);
                            replacementSeries.addRow(indData);
                        }
                    }
                    // Swapped in at the same index, so series order and c:idx numbering stay as
                    // they were.
                    dataGraph.series.set(indexSeries, replacementSeries);
                }
            }
        }
    }

    /**
     * Returns one ChartInfo per DataGraph, in the same order, and buildInternal pairs them up by
     * index. Template chart elements that match a graph's type are reused and moved into place;
     * the rest are created. Every plot-area axis id starts out unused and is struck off when an
     * axis set reuses it. Charts and axes still unused at the end are removed.
     */
    private static List<ChartInfo> buildChartElements(XmlDocument chartDoc, DataGraph[] dataGraphs) throws BadElementException
    {
        // All chart elements and axes are looked up under this one plotArea node.
        XmlElement2 elemPlot = (XmlElement2) chartDoc.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "/c:chartSpace/c:chart/c:plotArea");

        // Find the currently defined axis IDs.
        List unusedAxisIDs = collectAxisIds(elemPlot);

        // Find the definitions of any existing charts. Charts that get used are removed
        // from this list, so the ones left at the end are unused.
        ArrayList axisSets = new ArrayList();
        // Also fills axisSets with one set per recognised template chart, bound to that chart's
        // axes. Those sets are the merge sources for graphs that find no matching chart.
        List<ExistingChart> existingCharts = findExistingCharts(elemPlot, axisSets);

        // This is the location where we want to insert the next chart element.
        int targetNodeIndex = (existingCharts.size() == 0) ? -1 : existingCharts.get(0).getNodeIndex();

        // Filled in graph order, which is the index buildInternal relies on.
        ArrayList chartInfoArray = new ArrayList();

        // Graph order decides both element order in the plot area and which template chart each
        // graph claims first.
        for (int dataGraphInd = 0; dataGraphInd < dataGraphs.length; ++dataGraphInd)
        {
            String chartMainType = dataGraphs[dataGraphInd].getBaseType();
            String chartSubtype = dataGraphs[dataGraphInd].getSubtype();

            // Usually equal to the subtype; only 3-D and shaped subtypes have their prefix removed
            // below.
            String chartGrouping = chartSubtype;
            ChartTypeMapping typeMappingInfo;
            // Selection order: of-pie first, then 3-D or shaped subtypes, then the plain base
            // type.
            if (ChartTag.isOfPie(chartMainType, chartSubtype))
            {
                typeMappingInfo = ofPieChartMapping;
            } else if (chartSubtype.matches("(3d|cylinder|cone|pyramid)-.*"))
            {
                // 3-D and shaped subtypes take the type's 3d mapping; the grouping follows the prefix
                typeMappingInfo = (ChartTypeMapping) chartTypeMappings.get(chartMainType + ":3d");
                // Worked case: subtype "3d-100-stacked" cuts at the first dash to "100-stacked",
                // which the grouping map turns into percentStacked. The mapping key becomes e.g.
                // "column:3d".
                chartGrouping = chartSubtype.substring(chartSubtype.indexOf('-') + 1);
            } else
            {
                // Base types without a key here (e.g. "bubble" with a style not covered) yield
                // null, and the loop below reads from that mapping.
                typeMappingInfo = (ChartTypeMapping) chartTypeMappings.get(chartMainType);
            }

            // Set to the first template chart that matches both base type and subtype; it stays
            // null when nothing matches.
            ExistingChart ndChartPlusInd = null;
            int indExistingChart = -1;

            // Find the index of the existing chart that matches the specified chart type, or -1.
            for (int ind = 0; ind < existingCharts.size(); ++ind)
            {
                // Only charts not yet claimed by earlier graphs are in this list.
                ExistingChart ndChartInspect = existingCharts.get(ind);
                // "3D" is removed from the template element name before comparing, so an existing
                // bar3DChart matches the plain barChart mapping.
                boolean baseTypeMatches = ndChartInspect.getChartName().replace("3D", "").equals(typeMappingInfo.getChartmlElement());
                // Stays false for mappings whose subtype element is neither grouping nor
                // scatterStyle, e.g. radarStyle or ofPieType.
                boolean subtypeMatches = false;
                if (typeMappingInfo.getChartmlSubtypeElement() == null)
                    // Null subtypeElement means that there is no subtype
                    subtypeMatches = true;
                else if ("grouping".equals(typeMappingInfo.getChartmlSubtypeElement()))
                {
                    // Worked case: tag subtype "stacked" maps to "stacked"; a template grouping of
                    // "clustered" gives no match. A template without c:grouping or its val
                    // attribute never matches.
                    XmlElement2 ndGrouping = (XmlElement2) ndChartInspect.getElement().selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:grouping");
                    if (ndGrouping != null && ndGrouping.hasAttribute("val"))
                    {
                        if (chartSubtype == null)
                            // no subtype was specified in the type
                            DebugException2.breakIfDebug();
                        // The grouping is looked up in the shared grouping map. A grouping not in
                        // that map gives null here, and calling equals on that null throws.
                        subtypeMatches = typeMappingInfo.getSubtypeMap().get(chartGrouping).equals(ndGrouping.getAttributeValue("val"));
                    }
                } else if ("scatterStyle".equals(typeMappingInfo.getChartmlSubtypeElement()))
                {
                    // The scatterStyle value itself is not compared; the test instead looks at
                    // whether the first series line has no fill.
                    XmlElement2 ndScatterStyle = (XmlElement2) ndChartInspect.getElement().selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:scatterStyle");
                    if (ndScatterStyle != null && ndScatterStyle.hasAttribute("val"))
                    {
                        // A "markers" graph takes only a scatter chart whose first series has
                        // a:ln/a:noFill. Any other subtype takes only one whose first series has
                        // c:spPr without it. A chart with no series spPr matches neither.
                        if ("markers".equals(chartSubtype))
                        {
                            //check for noFill on line
                            XmlElement2 ndSerSpPr = (XmlElement2) ndChartInspect.getElement().selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:ser/c:spPr");
                            if (ndSerSpPr != null)
                                subtypeMatches = ndSerSpPr.selectSingleNodeWithNamespace("a", ChartXmlSupport.drawingMainNamespace, "a:ln/a:noFill") != null;
                        } else
                        {
                            //check for LACK of noFill on line
                            XmlElement2 ndSerSpPr = (XmlElement2) ndChartInspect.getElement().selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:ser/c:spPr");
                            if (ndSerSpPr != null)
                                subtypeMatches = (ndSerSpPr.selectSingleNodeWithNamespace("a", ChartXmlSupport.drawingMainNamespace, "a:ln/a:noFill") == null);
                        }
                    }
                }

                // The first matching chart wins, and the break stops the search there.
                if (baseTypeMatches && subtypeMatches)
                {
                    ndChartPlusInd = ndChartInspect;
                    indExistingChart = ind;
                    break;
                }
            }

            //attach axes to tag
            if (dataGraphs[dataGraphInd].axisSet != null)
            {
                // need to attach axes to this graph
                if (ndChartPlusInd != null)
                {
                    // there was an existing chart of the same chart type
                    // bind its axes to the current chart being processed
                    dataGraphs[dataGraphInd].axisSet.bindAxes(elemPlot, ndChartPlusInd.getElement(), unusedAxisIDs);
                } else
                {
                    // no existing chart of the same chart type
                    // selectively merge all existing axisSets to bind unused axes if available 
                    Iterator itAxisSets = axisSets.iterator();
                    // With no matching chart, every stored axis set is offered in turn. Each
                    // mergeAxisSet ignores sets of the other kind, and compatible axes it takes
                    // are struck off the unused list.
                    while (itAxisSets.hasNext())
                    {
                        AxisSet axisSet = (AxisSet) itAxisSets.next();
                        dataGraphs[dataGraphInd].axisSet.mergeAxisSet(axisSet, unusedAxisIDs);
                    }
                }
            }

            //attach chart to tag
            ChartInfo newChartInfo = new ChartInfo(null);
            // A reused chart keeps its non-series settings; only its series and axis references
            // are stripped.
            if (indExistingChart != -1)
            {
                // Use an existing chart of the specified type. Move it to the target
                // position. Remove any axId nodes.
                if (indExistingChart != 0)
                {
                    // A chart that is not first in the remaining list is detached and reinserted
                    // at targetNodeIndex, so output charts follow graph order.
                    ndChartPlusInd = existingCharts.get(indExistingChart);
                    ndChartPlusInd.getElement().detach();
                    XmlElement2 insertedElement = elemPlot.insertChild(targetNodeIndex, ndChartPlusInd.getElement());
                    // insertChild returns the node now inside the plot area, and later steps must
                    // use that node rather than the detached one.
                    ndChartPlusInd.element = insertedElement; // element moved, now it is inside plotarea
                }
                // Taken after a possible move, so it is the inserted node.
                newChartInfo.chartElement = existingCharts.get(indExistingChart).getElement();
                // Removing the chart keeps it from being matched twice and from being detached as
                // unused at the end.
                existingCharts.remove(indExistingChart);

                // Extract series info before removing other info.
                extractSeriesInfo(newChartInfo);

                // Remove the c:axId nodes from this chart element.
                removeAxisRefs(newChartInfo);
            }

            // create a new chart element if an existing chart was not found
            if (newChartInfo.chartElement == null)
                newChartInfo.chartElement = elemPlot.insertMovedChild(targetNodeIndex, ChartTypeConverter.createDefaultChartml(chartMainType, chartSubtype));
            else
                setBarDirection(newChartInfo.chartElement, "bar".equals(chartMainType));

            // attachAxes appends the chart's two c:axId children and creates any axes not reused.
            // The set is stored so that later graphs can merge with it.
            if (dataGraphs[dataGraphInd].axisSet != null)
            {
                // axisSet is attached; bind axes with the current charElement
                dataGraphs[dataGraphInd].axisSet.attachAxes(elemPlot, newChartInfo.chartElement);
                axisSets.add(dataGraphs[dataGraphInd].axisSet);
            }

            // Area graphs always get "midCat"; other graphs get "between" only when their first
            // axis is a catAx, so a date axis leaves crossBetween as it is.
            if ("area".equals(chartMainType))
                // override default c:crossBetween
                setCrossBetween(elemPlot, newChartInfo, "midCat");
            else if (dataGraphs[dataGraphInd].axisSet != null)
            {
                // If a category axis is attached to this chart, set crossBetween to "between".
                XmlElement2 ndAxId = (XmlElement2) newChartInfo.chartElement.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axId[1]");
                // Requires attachAxes to have just added at least one c:axId to the chart element.
                String axId = ndAxId.getAttributeValue("val");
                // The lookup uses the catAx name, so dateAx and valAx first axes fall through.
                XmlElement2 ndCatAx = (XmlElement2) elemPlot.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:catAx[c:axId/@val='" + axId + "']");
                if (ndCatAx != null)
                    setCrossBetween(elemPlot, newChartInfo, "between");
            }

            // Added at the same position as the graph, which buildInternal relies on.
            chartInfoArray.add(newChartInfo);
            // The next graph's chart goes right after this one.
            targetNodeIndex++;
        }

        // Remove all unused charts
        for (int ind = 0; ind < existingCharts.size(); ++ind)
            existingCharts.get(ind).getElement().detach();
        // Only detached template charts were in the list, so clearing it drops their last
        // references.
        existingCharts.clear();

        // Remove unused axis elements
        Iterator itUnused = unusedAxisIDs.iterator();
        // Every axis whose id was never reused or merged is removed along with its element.
        while (itUnused.hasNext())
        {
            String unusedID = (String) itUnused.next();
            // Same id-plus-axPos predicate as in getValueAxisSide, so chart elements holding the
            // id are not picked.
            XmlElement2 ndAx = (XmlElement2) elemPlot.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[" + "c:axId/@val='" + unusedID + "' and c:axPos]");
            ndAx.detach();
        }

        // One entry per graph, each with chartElement set and seriesInfos filled only for reused
        // charts.
        return chartInfoArray;
    }

    /**
     * Sets c:crossBetween on the value axis referenced by the chart's second c:axId. A chart with
     * no such valAx is left unchanged. A missing crossBetween is inserted after crossAx, and after
     * crosses or crossesAt when one of those follows, keeping the element order crossAx, crosses,
     * crossBetween.
     */
    private static void setCrossBetween(XmlElement2 elemPlot, ChartInfo newChartInfo, String val)
    {
        // Requires the chart element to already hold at least two c:axId children.
        XmlElement2 ndAxId = (XmlElement2) newChartInfo.chartElement.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axId[2]");
        String axId = ndAxId.getAttributeValue("val");
        XmlElement2 ndValAx = (XmlElement2) elemPlot.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:valAx[c:axId/@val='" + axId + "']");
        if (ndValAx != null)
        {
            XmlElement2 ndCrossBetween = (XmlElement2) ndValAx.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:crossBetween");
            if (ndCrossBetween == null)
            {
                // Worked case: children axId, scaling, delete, axPos, tickLblPos, crossAx,
                // crosses. crossAx is seen at 5 and crosses at 6, so insertInd is 5 + 1 + 1 = 7,
                // just after crosses. Without crosses it would be 6. Without crossAx it is 1.
                int indOn = 0;
                int indCrossAx = 0;
                int indCrosses = -1;
                int indCrossesAt = -1;
                // Find the node to insert crossBetween before.
                Iterator it = ndValAx.getElements().iterator();
                while (it.hasNext())
                {
                    XmlNode child = (XmlNode) it.next();
                    String name = child.getName();
                    if ("crossAx".equals(name))
                        indCrossAx = indOn;
                    else if ("crosses".equals(name))
                    {
                        indCrosses = indOn;
                        break;
                    } else if ("crossesAt".equals(name))
                    {
                        indCrossesAt = indOn;
                        break;
                    }
                    indOn++;
                }
                // Only the crossAx position sets the base. The crosses or crossesAt hit merely
                // adds one, since the loop stops there.
                int insertInd = indCrossAx + 1;
                if (indCrosses != -1 || indCrossesAt != -1)
                    insertInd++;
                ndCrossBetween = ndValAx.insertElement(insertInd, ChartXmlSupport.chartNamespace, "c:crossBetween");
            }
            if (ndCrossBetween.hasAttribute("val"))
                ndCrossBetween.removeAttribute("val");
            // The val attribute is always set again, whether the element was just created or
            // already existed.
            ndCrossBetween.addAttributeChecked("val", val);
        }
    }

    /**
     * Builds the ordered union of x rows across all graphs on one side, comparing raw x values
     * with equals. The first row seen for each value is kept, so labels follow the first graph and
     * series that contain them. Rows whose x is null never equal anything and are each added.
     */
    private static DataRow[] collectXAxisRows(DataGraph[] dataGraphs, String xAxSide)
    {
        ArrayList xAxisLabels = new ArrayList();
        // The x type is read only from the graph at index 0. On a side that graph does not use,
        // dataType stays 0 and no rows are collected.
        int dataType = 0; // initialize to some value
        for (int indexGraph = 0; indexGraph < dataGraphs.length; ++indexGraph)
        {
            DataGraph dataGraph = dataGraphs[indexGraph];
            // leave out graphs with mismatching position for this X axis.
            if (!xAxSide.equals(dataGraph.getXAxSide()))
                continue;
            // A first graph without metadata also leaves dataType at 0.
            if (indexGraph == 0 && dataGraph.columnMetadata.length > 0 && dataGraph.columnMetadata[0] != null)
                dataType = dataGraph.columnMetadata[0].getType();
            // only x values of type 2 or 3 (date) are aligned
            if (dataType != 2 && dataType != 3)
                continue;

            // Linear scans over the union, so the cost grows with rows times distinct x values.
            for (int indexSeries = 0; indexSeries < dataGraph.seriesCount(); ++indexSeries)
            {
                DataSeries seriesOn = dataGraph.getSeries(indexSeries);
                for (int indexRow = 0; indexRow < seriesOn.getRowCount(); ++indexRow)
                {
                    DataRow rowOn = seriesOn.getRow(indexRow);
                    boolean gotIt = false;
                    for (int i1 = 0; i1 < xAxisLabels.size(); ++i1)
                    {
                        // The comparison uses the stored row's raw value, not its text.
                        Object existingX = ((DataRow) xAxisLabels.get(i1)).getValue(0);
                        Object rowX = rowOn.getValue(0);
                        if (existingX != null && existingX.equals(rowX))
                        {
                            gotIt = true;
                            break;
                        }
                    }
                    // The row object itself becomes the union entry, so its text and value later
                    // seed the gap rows.
                    if (!gotIt)
                        xAxisLabels.add(rowOn);
                }
            }
        }
        // An empty array results when no graph on the side qualifies, and the loop in
        // alignSeriesRows then leaves that side's series as they are.
        return (DataRow[]) xAxisLabels.toArray(new DataRow[xAxisLabels.size()]);
    }

    /**
     * Lists the id of every axis in the plot area, in document order. An axis is any direct child
     * holding c:axPos, and only its first c:axId is read. buildChartElements treats the list as
     * "still unused" and removes ids as axis sets reuse them.
     */
    private static List collectAxisIds(XmlElement2 elemPlot)
    {
        List axIDList = new ArrayList();
        // Chart elements have c:axId but no c:axPos, so they are not listed.
        XmlNodeList ndlsAx = elemPlot.selectNodesWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[c:axPos]");
        Iterator axIt = ndlsAx.iterator();
        while (axIt.hasNext())
        {
            XmlElement2 ndAx = (XmlElement2) axIt.next();
            // Each axis must have a c:axId child with a val attribute.
            XmlElement2 ndAxId = (XmlElement2) ndAx.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:axId");
            axIDList.add(ndAxId.getAttributeValue("val"));
        }
        return axIDList;
    }

    /**
     * Returns the recognised chart elements among the plot area's children, each with its position
     * among all children. When axisSets is not null, it also adds one axis set per chart bound to
     * that chart's current axes. No id is struck off here, because null is passed as the unused
     * list.
     */
    public static List<ExistingChart> findExistingCharts(XmlElement2 elemPlot, ArrayList axisSets) throws BadElementException
    {
        // Every direct child is visited, including layout, axes and spPr, so nodeIndex counts all
        // of them.
        XmlNodeList chartList = elemPlot.selectNodesWithNamespace("c", ChartXmlSupport.chartNamespace, "./*");
        // nodeIndex is the child position at discovery time. Only the first chart's index is used
        // later, as the insert position.
        int nodeIndex = 0;
        List<ExistingChart> existingCharts = new ArrayList<ExistingChart>();
        Iterator chartIter = chartList.iterator();
        while (chartIter.hasNext())
        {
            XmlElement2 chartElement = (XmlElement2) chartIter.next();

            // ignore non-chart type elements
            ChartTypeInfo chartType = (ChartTypeInfo) chartTypeInfos.get(chartElement.getName());
            // A name missing from chartTypeInfos marks a non-chart child such as an axis or
            // c:layout.
            if (chartType != null)
            {
                // The name is copied at discovery, and buildChartElements compares this copy.
                existingCharts.add(new ExistingChart(nodeIndex, chartElement.getName(), chartElement));

                // register an axSet with matching configuration to this chart
                if (axisSets != null)
                {
                    // Null for chart kinds without a factory, e.g. pie, doughnut and 3-D charts,
                    // which then add no axis set.
                    AxisSet axisSet = AxisSetFactory.createAxisSetFor(chartElement.getName());
                    if (axisSet != null)
                    {
                        // Binding here records ids, elements and sides only. For a scatter chart
                        // an x axis of type catAx makes this throw BadElementException.
                        axisSet.bindAxes(elemPlot, chartElement, null);
                        if (axisSet instanceof ScatterAxisSet)
                        {
                            // flip off the axis ownership from the scatter axisSet
                            // so that the axes can be reused by another chart ignoring side
                            // remaining as closest axis to a matching chart.
                            for (int axi = 0; axi < ((ScatterAxisSet) axisSet).axisOwned.length; ++axi)
                                ((ScatterAxisSet) axisSet).axisOwned[axi] = false;
                        }
                        // Sets made here are never marked secondary. A scatter merge from them
                        // therefore takes ownership of the ids it copies.
                        axisSets.add(axisSet);
                    }
                }
            }
            // Incremented for every child, chart or not.
            nodeIndex++;
        }
        return existingCharts;
    }

    /**
     * Records, for each c:ser of a reused chart and in order, its spPr, marker, invertIfNegative,
     * dPt list, dLbls, smooth and extLst nodes. It then detaches the series. buildInternal gives
     * the nth recorded set to the nth data series written into this chart, so template formatting
     * follows position, not title.
     */
    private static void extractSeriesInfo(ChartInfo newChartInfo)
    {
        XmlNodeList serList = newChartInfo.chartElement.selectNodesWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:ser");
        Iterator serIter = serList.iterator();
        while (serIter.hasNext())
        {
            XmlElement2 seriesElem = (XmlElement2) serIter.next();
            // Fields stay null for parts the template series lacks.
            SeriesInfo series = new SeriesInfo();
            series.spPr = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:spPr");
            series.marker = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:marker");
            series.invertIfNegative = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:invertIfNegative");
            series.dataPoints = seriesElem.selectNodesWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:dPt");
            series.dataLabels = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:dLbls");
            series.smooth = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:smooth");
            series.extLst = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:extLst");
            // List order matches the series order in the template.
            newChartInfo.seriesInfos.add(series);

            // Detaching removes the old data while the recorded child nodes stay reachable for
            // reattachment.
            seriesElem.detach();
        }
    }

    /**
     * Detaches every c:axId of a reused chart, so attachAxes can append fresh references in
     * x-then-y or independent-then-dependent order.
     */
    private static void removeAxisRefs(ChartInfo newChartInfo)
    {
        XmlNodeList axisRefList = newChartInfo.chartElement.selectNodesWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:axId");
        Iterator axisRefIter = axisRefList.iterator();
        while (axisRefIter.hasNext())
        {
            XmlElement2 axisRefElem = (XmlElement2) axisRefIter.next();
            axisRefElem.detach();
        }
    }

    /**
     * Inserts a new chart element at targetNodeIndex and fills in its subtype element from the
     * mapping's value map. Pie and doughnut charts get varyColors 1, and doughnuts also get
     * holeSize 50. Line and scatter charts get marker and smooth flags from substrings of the tag
     * subtype. Worked case: an xy graph with "markers-smooth" gets scatterStyle "smoothMarker",
     * marker 1 and smooth 1.
     */
    private static XmlElement2 createChartElement(XmlElement2 elemPlot, int targetNodeIndex, String chartSubtypeCmd, ChartTypeMapping typeMappingInfo)
    {
        // Area3D, stock and surface chart names are passed to DebugException2.breakIf.
        DebugException2.breakIf(typeMappingInfo.getChartmlElement().equals(ChartXmlSupport.area3DChartName));
        DebugException2.breakIf(typeMappingInfo.getChartmlElement().equals(ChartXmlSupport.stockChartName));
        DebugException2.breakIf(typeMappingInfo.getChartmlElement().equals(ChartXmlSupport.surface3DChartName));
        DebugException2.breakIf(typeMappingInfo.getChartmlElement().equals(ChartXmlSupport.surfaceChartName));

        // The local name is prefixed with "c:" and the element is placed in the chart namespace.
        XmlElement2 newChartElem = elemPlot.insertElement(targetNodeIndex, ChartXmlSupport.chartNamespace, "c:" + typeMappingInfo.getChartmlElement());
        if (typeMappingInfo.getChartmlSubtypeElement() != null)
        {
            // A subtype missing from the map yields null, and then no subtype element is written.
            String styleVal = (String) typeMappingInfo.getSubtypeMap().get(chartSubtypeCmd);
            DebugException2.breakIf(styleVal == null);
            if (styleVal != null)
                newChartElem.addElement(ChartXmlSupport.chartNamespace, "c:" + typeMappingInfo.getChartmlSubtypeElement()).addAttributeChecked("val", styleVal);
        }

        //set the correct information for a pie and doughnut chart
        if (typeMappingInfo.getChartmlElement().indexOf("pie") != -1 || typeMappingInfo.getChartmlElement().indexOf("doughnut") != -1)
        {
            // The test is case-sensitive, so "pieChart" and "pie3DChart" pass here but
            // "ofPieChart" does not.
            newChartElem.addElement(ChartXmlSupport.chartNamespace, "c:varyColors").addAttributeChecked("val", "1");

            if (typeMappingInfo.getChartmlElement().indexOf("doughnut") != -1)
                newChartElem.addElement(ChartXmlSupport.chartNamespace, "c:holeSize").addAttributeChecked("val", "50");
        }

        //set the marker and smooth settings for line and scatter charts
        if (typeMappingInfo.getChartmlElement().indexOf("line") != -1 || typeMappingInfo.getChartmlElement().indexOf("scatter") != -1)
        {
            // Both flags default to "0" and become "1" only when the subtype contains "markers" or
            // "smooth".
            String markerVal = "0";
            String smoothVal = "0";
            if (chartSubtypeCmd != null)
            {
                if (chartSubtypeCmd.indexOf("markers") != -1)
                    markerVal = "1";
                if (chartSubtypeCmd.indexOf("smooth") != -1)
                    smoothVal = "1";
            }

            // Marker comes before smooth, and both follow any subtype and pie elements already
            // added.
            newChartElem.addElement(ChartXmlSupport.chartNamespace, "c:marker").addAttributeChecked("val", markerVal);
            newChartElem.addElement(ChartXmlSupport.chartNamespace, "c:smooth").addAttributeChecked("val", smoothVal);
        }
        return newChartElem;
    }

    /**
     * Sets c:barDir on bar and bar3D chart elements to "bar" for horizontal bars or "col" for
     * columns, creating it as the first child when missing. Any other chart element is left
     * unchanged.
     */
    private static void setBarDirection(XmlElement2 elemBarChart, boolean isBar)
    {
        // Compares exact names, so only barChart and bar3DChart are changed.
        if (!elemBarChart.getName().equals(ChartXmlSupport.barChartName) &&
                !elemBarChart.getName().equals(ChartXmlSupport.bar3DChartName))
            return;

        XmlElement2 elem = (XmlElement2) elemBarChart.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:barDir");
        // A new barDir goes to index 0 of the chart element.
        if (elem == null)
            elem = elemBarChart.insertElement(0, ChartXmlSupport.chartNamespace, "c:barDir");
        if (elem.hasAttribute("val"))
            elem.removeAttribute("val");
        // The val attribute is removed and added again so that exactly one value remains.
        elem.addAttributeChecked("val", isBar ? "bar" : "col");
    }

    /**
     * Creates an axis element just before the plot area's spPr, or after the last child when there
     * is none. Its children, in order, are axId, scaling with orientation minMax, delete, axPos,
     * tickLblPos nextTo and crossAx, plus crosses max when requested. The crossAx value must be
     * the partner axis id; CategoryAxisSet rewrites it later through crossReferenceAxes.
     */
    private static XmlElement2 createAxis(XmlElement2 elemPlot, String axisNodeName, String id, String crossAx, String side,
                                          boolean hidden, boolean crossesMax)
    {
        // Ends at the index of spPr, or at the child count when the loop runs to the end.
        int ind = 0;
        Iterator it = elemPlot.getElements().iterator();
        while (it.hasNext())
        {
            XmlElement2 nd = (XmlElement2) it.next();
            if ("spPr".equals(nd.getName()))
                // the axis is inserted before the plot area's spPr node
                break;
            ind++;
        }
        // The name is prefixed with "c:" and the element is placed in the chart namespace.
        XmlElement2 axis = elemPlot.insertElement(ind, ChartXmlSupport.chartNamespace, "c:" + axisNodeName);
        // The id is also what buildChartElements compares when it removes unused axes.
        axis.addElement(ChartXmlSupport.chartNamespace, "c:axId").addAttributeChecked("val", id);
        axis.addElement(ChartXmlSupport.chartNamespace, "c:scaling").addElement(ChartXmlSupport.chartNamespace, "c:orientation").addAttributeChecked("val", "minMax");
        // "1" hides the axis, "0" shows it.
        axis.addElement(ChartXmlSupport.chartNamespace, "c:delete").addAttributeChecked("val", hidden ? "1" : "0");
        axis.addElement(ChartXmlSupport.chartNamespace, "c:axPos").addAttributeChecked("val", side);
        axis.addElement(ChartXmlSupport.chartNamespace, "c:tickLblPos").addAttributeChecked("val", "nextTo");
        axis.addElement(ChartXmlSupport.chartNamespace, "c:crossAx").addAttributeChecked("val", crossAx);

        // Axes on the top or right edge are created with crosses max.
        if (crossesMax)
            //the axis crosses at the highest value (maximum)
            axis.addElement(ChartXmlSupport.chartNamespace, "c:crosses").addAttributeChecked("val", "max");

        return axis;
    }

    /**
     * Replaces the text of an existing axis title on the given side, where side is the c:axPos
     * code ('b', 'l' or 'r'). A null or empty title, an axis without a title, or a title without
     * a:p/a:r/a:t leaves the document unchanged.
     */
    private static void setAxisTitle(XmlDocument chartDoc, String title, char side)
    {
        if (title == null || title.length() == 0)
            return;

        // The strings are spliced into a name-suffix test for the XPath predicate below.
        String str1 = "name()";
        String str2 = "Ax";
        String ends_with = String.format("%s = substring(%s, string-length(%s)- string-length(%s) +1)", str1, str2, str2, str1);

        // Find the title of the axis element (name ending in "Ax") on the given side.
        XmlElement2 elemTitle = (XmlElement2) chartDoc.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, String.format("/c:chartSpace/c:chart/c:plotArea//*[%s][./c:axPos[@val='" + side + "']]/c:title/c:tx/c:rich", ends_with));
        // Only an existing title is updated.
        if (elemTitle == null)
            return;

        // Only the first run of the first paragraph gets the new text; further runs keep theirs.
        elemTitle = (XmlElement2) elemTitle.selectSingleNodeWithNamespace("a", ChartXmlSupport.drawingMainNamespace, "./a:p/a:r/a:t");
        if (elemTitle != null)
            elemTitle.setText(title);
    }

    // Returns true for "true", "on" or "1", defValue for a null or empty value, else false.
    private static boolean parseBoolean(String value, boolean defValue)
    {
        if (value == null || value.length() == 0)
            return defValue;
        if (!value.equals("true") && !value.equals("on") && !value.equals("1"))
            return false;
        return true;
    }

    /**
     * Joins the a:t text of every a:r run below the element, at any depth and in document order,
     * with nothing between them. Worked case: runs "Q" and "1" give "Q1", even across paragraphs.
     * No runs gives "".
     */
    public static String extractText(XmlElement2 element)
    {
        StringBuffer buf = new StringBuffer();

        // The double slash searches all descendants, not just direct children.
        XmlNodeList list = element.selectNodesWithNamespace("a", drawingMainNamespace, ".//a:r");
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            // The parameter variable is reused for each run; the caller's element is not modified.
            element = (XmlElement2) it.next();
            XmlElement2 t = (XmlElement2) element.selectSingleNodeWithNamespace("a", drawingMainNamespace, "./a:t");
            if (t != null)
                buf.append(t.getText());
        }

        // Runs without an a:t add nothing.
        return buf.toString();
    }

    // Not all color cases are handled.
    private static String resolveColorHex(DocHeader hdr, XmlElement2 parent)
    {
        // The base colour comes from a direct a:srgbClr child first, else from an a:schemeClr
        // looked up in the header's theme. The adjustment children of that colour element are then
        // applied in a fixed order: tint, lumMod, lumOff, satMod, satOff. The result is a hex
        // string, or null when no colour can be resolved.
        RgbColor clr = null;

        // Only a direct child is considered, not nested colour elements.
        XmlElement2 elemColor = (XmlElement2) parent.selectSingleNodeWithNamespace("a", drawingMainNamespace, "./a:srgbClr");
        if (elemColor != null)
        {
            try
            {
                String str = elemColor.getAttributeValue("val");
                // The val is read as hex digits behind a "0x" prefix. A value that does not parse
                // gives null through the catch below.
                clr = new RgbColor("0x" + str);
            } catch (NumberFormatException e)
            {
                DebugException2.breakIfDebug();
                // An unparsable srgbClr ends the lookup at once, without trying schemeClr.
                return null;
            }
        } else if (hdr != null)
        {
            // Scheme colours are tried only when a header is supplied.
            elemColor = (XmlElement2) parent.selectSingleNodeWithNamespace("a", drawingMainNamespace, "./a:schemeClr");
            if (elemColor != null)
            {
                String clrName = elemColor.getAttributeValue("val");
                // The theme resolves the scheme name to an RGB colour.
                clr = hdr.getTheme().getColor(clrName);
            }
        }
        // Both lookups may leave clr null, e.g. a schemeClr with no header or no colour child at
        // all.
        if (clr == null)
            return null;

        // elemColor is whichever element gave the base colour, so only its own adjustment children
        // apply.
        XmlElement2 elemAdjust = (XmlElement2) elemColor.selectSingleNodeWithNamespace("a", drawingMainNamespace, "./a:tint");
        if (elemAdjust != null)
        {
            HSLColor hslCol = new HSLColor(clr);
            // Each adjustment converts to HSLColor and back, so later steps work on the rounded
            // result of earlier ones.
            hslCol.applyTintValue(elemAdjust.getAttributeValue("val"));
            clr = hslCol.toRgbColor();
        }

        elemAdjust = (XmlElement2) elemColor.selectSingleNodeWithNamespace("a", drawingMainNamespace, "./a:lumMod");
        if (elemAdjust != null)
        {
            HSLColor hslCol = new HSLColor(clr);
            // The percentage values are parsed as integers; a non-numeric val throws
            // NumberFormatException out of this method.
            hslCol.modulateLightness(Integer.parseInt(elemAdjust.getAttributeValue("val")));
            clr = hslCol.toRgbColor();
        }

        //process the following:
        // <a:lumOff val="65000"/>
        elemAdjust = (XmlElement2) elemColor.selectSingleNodeWithNamespace("a", drawingMainNamespace, "./a:lumOff");
        if (elemAdjust != null)
        {
            HSLColor hslCol = new HSLColor(clr);
            hslCol.offsetLightness(Integer.parseInt(elemAdjust.getAttributeValue("val")));
            clr = hslCol.toRgbColor();
        }

        //process the following:
        // <a:satMod val="350000"/>
        elemAdjust = (XmlElement2) elemColor.selectSingleNodeWithNamespace("a", drawingMainNamespace, "./a:satMod");
        if (elemAdjust != null)
        {
            HSLColor hslCol = new HSLColor(clr);
            // Uses the clamped modulation, so saturation is capped after multiplying.
            hslCol.modulateSaturationClamped(Integer.parseInt(elemAdjust.getAttributeValue("val")));
            clr = hslCol.toRgbColor();
        }

        //process the following:
        // <a:satOff val="350000"/>
        elemAdjust = (XmlElement2) elemColor.selectSingleNodeWithNamespace("a", drawingMainNamespace, "./a:satOff");
        if (elemAdjust != null)
        {
            // unexpected case, flagged in debug mode
            DebugException2.breakIfDebug();
            HSLColor hslCol = new HSLColor(clr);
            hslCol.offsetSaturation(Integer.parseInt(elemAdjust.getAttributeValue("val")));
            clr = hslCol.toRgbColor();
        }

        // Produces the hex text of the final adjusted colour.
        return clr.toHexString();
    }

    /**
     * True only when c:barDir has val "col". A missing barDir gives false from both this and
     * isHorizontalBarChart.
     */
    public static boolean isColumnChart(XmlElement2 chartElement)
    {
        String dir = getChartAttribute(chartElement, "./c:barDir", "val");
        if (dir != null && dir.equals("col"))
        {
            return true;
        }
        return false;
    }

    /**
     * CategoryAxisSet.attachAxes uses this to swap default axis sides for horizontal bars.
     */
    public static boolean isHorizontalBarChart(XmlElement2 chartElement)
    {
        String dir = getChartAttribute(chartElement, "./c:barDir", "val");
        if (dir != null && dir.equals("bar"))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the attribute of the first node matched by a relative XPath with prefix c. A missing
     * node, a missing attribute or an empty value all give null.
     */
    public static String getChartAttribute(XmlElement2 element, String xpath, String attr)
    {
        // The parameter is reused for the matched node.
        element = (XmlElement2) element.selectSingleNodeWithNamespace("c", chartNamespace, xpath);
        if (element != null && element.hasAttribute(attr))
        {
            String val = element.getAttributeValue(attr);
            // An empty string is turned into null, so callers test only for null.
            if (val != null && val.length() != 0)
                return val;
        }
        return null;
    }

    /**
     * Parses a drawing fragment, removes the descr attribute of the first wp:docPr and, when a tag
     * is given, writes tag.toText() as the new descr. A null tag just clears descr. Any exception,
     * such as unparsable input, returns the input string unchanged.
     */
    public static String updateDrawingDescription(String drawingElementXml, BaseTag tag)
    {
        try
        {
            // The string is parsed from its UTF-8 bytes.
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(drawingElementXml.getBytes("UTF8")));
            // "//" finds the first wp:docPr anywhere in the fragment. Without one, the text is
            // still re-serialised.
            XmlElement2 element = (XmlElement2) doc.selectSingleNodeWithNamespace("wp", wordprocessingDrawingNamespace, "//wp:docPr");
            if (element != null)
            {
                // Only a non-empty descr is removed first, so the value added below is the only
                // one.
                String attr = element.getAttributeValue("descr");
                if (attr != null && attr.length() > 0)
                    element.removeAttribute("descr");
                // A null tag leaves the element without descr.
                if (tag != null)
                {
                    DebugException2.breakIfDebug();
                    // <wp:docPr id="9" name="11" descr="[chart data:aliases='a,b,c,d,e,f,g,h,i' ha='center' horizontalPercent='1.0' verticalAlignment='middle' verticalPercent='1.0']" />
                    element.addAttributeChecked("descr", tag.toText());
                }
            }

            // The output is the document re-serialised, not the original text.
            return doc.toXmlString(false);
        } catch (Exception e)
        {
            // Covers parse, encoding and attribute failures alike.
            return drawingElementXml;
        }
    }

    /**
     * Builds a chart part for a chart tag. The tag's data must be an ElementChart with non-empty
     * chart XML; otherwise TagException 28 is thrown. The XML is regenerated with the data, passed
     * through TinyChartMl, and stored on a new ChartPart created from the tag's data.
     */
    public static ChartModel buildChartTagResult(ChartTag tag, IChartDataSet chartData, int templateOfficeVersion)
            throws DataSourceException, IOException, TinyException, BadElementException, TagException
    {
        String xmlString = null;
        // A null tag or non-chart data leaves xmlString null, which the check below rejects.
        if (tag != null && tag.getData() instanceof ElementChart)
            xmlString = ((ElementChart) tag.getData()).getChartXml();
        // The check covers both null and empty XML.
        if (StringUtils.isNullOrEmpty(xmlString))
            throw new TagException(28, "Chart tags must be a chart (not text)", tag);

        // No point limit applies on this path.
        String sChartSpace = generateChartXml(xmlString, tag, chartData, templateOfficeVersion);

        // The generated XML is parsed again by TinyChartMl, and its chart-space XML replaces the
        // text.
        TinyChartMl tinyChartML = new TinyChartMl(sChartSpace);
        sChartSpace = tinyChartML.getChartSpaceXml();

        // The tag's data must also be an ElementChartBase for this cast.
        ChartPart chartml = new ChartPart((ElementChartBase) tag.getData());
        chartml.setProperty("", sChartSpace);

        return chartml;
    }

    /**
     * Debug and command running.
     */
    public static void main(String[] args) throws Exception
    {
        // Command line entry: reads a chart XML file and writes it back filled with sample
        // "column:clustered" data, as for a template of version 14.
        DebugException2.setDebugMode(true);

        // Exactly two arguments, the input and output paths, are accepted.
        if (args.length != 2)
        {
            System.out.println("usage: xml_in xml_out");
            return;
        }

        // The input is read line by line as UTF-8 and joined with the platform line separator, so
        // line endings may change.
        BufferedReader xmlIn = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        StringBuffer buf = new StringBuffer();
        String line;
        // The separator is appended after every line, including the last.
        String ls = System.getProperty("line.separator");
        while ((line = xmlIn.readLine()) != null)
        {
            buf.append(line);
            buf.append(ls);
        }
        String xmlString = buf.toString();

        // SampleDataSource supplies the data for the "column:clustered" type.
        IChartDataSet chartData = new SampleDataSource("column:clustered");

        // The tag is built from an empty attribute map.
        String xmlOut = generateChartXml(xmlString, new ChartTag(new HashMap(), true, true), chartData, 14);

        // Output is written as UTF-8 and closed after the single write.
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[1]), "UTF8"));
        out.write(xmlOut);
        out.close();
    }

    /**
     * Package-level access to the shared random id source, used by both axis sets for the ids of
     * axes they create.
     */
    static String randomId()
    {
        return nextRandomString();
    }

    /**
     * Pairs a template chart element with its name and its position among the plot area's
     * children. buildChartElements updates element directly after moving the node.
     */
    public static class ExistingChart
    {
        /**
         * Position at discovery time; it is not updated when nodes move.
         */
        private int nodeIndex;
        private String chartName;
        /**
         * Replaced by buildChartElements when the node is reinserted.
         */
        private XmlElement2 element;

        /**
         * Container class used to associate an existing chart with its node index.
         */
        private ExistingChart(int index, String name, XmlElement2 chartElement)
        {
            nodeIndex = index;
            chartName = name;
            element = chartElement;
        }

        /**
         * Only the first remaining chart's index is read, to seed the insert position.
         */
        public int getNodeIndex()
        {
            return nodeIndex;
        }

        public String getChartName()
        {
            return chartName;
        }

        public XmlElement2 getElement()
        {
            return element;
        }
    }

    /**
     * Layout facts for one chart element kind, read by buildInternal when it places and fills
     * c:ser nodes.
     */
    private static class ChartTypeInfo
    {
        /**
         * Names that may precede c:ser; scanning stops at the first child that is neither one of
         * these nor c:ser.
         */
        String[] prevDataElements;
        String seriesElementName;
        /**
         * Indexed by data column: column n of a graph is written under the nth name, so a graph
         * needs no more columns than there are names.
         */
        String[] axisDataElements;
        String[] postDataElements;

        ChartTypeInfo(String[] prevDataElements, String series, String[] axisData, String[] postDataElements)
        {
            this.prevDataElements = prevDataElements;
            seriesElementName = series;
            axisDataElements = axisData;
            this.postDataElements = postDataElements;
        }
    }

    /**
     * Builder that turns a template and data into a ChartXmlResult. Set the XML, tag and data (and
     * optionally the office version and point limit), then call build. The parsed document and the
     * removal counters live in the instance; the counters are never reset, so they add up if build
     * runs more than once on the same instance.
     */
    public static class ChartXmlGenerator
    {
        private String chartXml;
        private ChartTag tag;
        private IChartDataSet chartData;
        private int templateOfficeVersion;
        /**
         * Set at the start of buildInternal and then edited in place up to the returned result.
         */
        private XmlDocument chartDoc;
        /**
         * Zero turns point limiting off; a positive value caps the total number of c:pt nodes.
         */
        private int maxPointLimit;
        /**
         * Incremented only by limitPoints.
         */
        private int totalPointsRemoved;
        private int totalSeriesRemoved;

        /**
         * Each setter returns the builder so calls can be chained.
         */
        public ChartXmlGenerator setChartXml(String chartXmlString)
        {
            this.chartXml = chartXmlString;
            return this;
        }

        public ChartXmlGenerator setTag(ChartTag chartTag)
        {
            tag = chartTag;
            return this;
        }

        public ChartXmlGenerator setChartData(IChartDataSet data)
        {
            this.chartData = data;
            return this;
        }

        public ChartXmlGenerator setTemplateOfficeVersion(int officeVersion)
        {
            this.templateOfficeVersion = officeVersion;
            return this;
        }

        /**
         * Zero, the default, turns the limit off.
         */
        public ChartXmlGenerator setMaxPointLimit(int maxPointLimit)
        {
            this.maxPointLimit = maxPointLimit;
            return this;
        }

        /**
         * Checks inputs and then runs the whole pipeline. An empty XML string gives
         * IllegalArgumentException; a null tag or data, or a negative limit, gives
         * NullPointerException.
         */
        public ChartXmlResult build() throws TinyException, IOException, DataSourceException, BadElementException
        {
            // Null and empty XML are rejected alike.
            if (chartXml == null || chartXml.length() == 0)
                throw new IllegalArgumentException("Chart xml input is required");
            if (tag == null)
                throw new NullPointerException("ChartTag is required");
            if (chartData == null)
                throw new NullPointerException("ChartData is required");
            // Zero passes this check and means no limit.
            if (maxPointLimit < 0)
                throw new NullPointerException("MaxPoint limit must be non-zero");

            // All checks happen before the template is parsed.
            return buildInternal();
        }

        /**
         * Order matters. The date1904 flag is fixed before it is read, so templates below 14 never
         * shift dates. Alignment runs before the date sort. Chart elements are built before series
         * are written, because their list is indexed by graph position.
         */
        private ChartXmlResult buildInternal() throws TinyException, IOException, DataSourceException, BadElementException
        {
            // Each build parses the template again, so the builder's XML string is never changed.
            chartDoc = parseChartXml();

            // Must precede hasDate1904, which then reads the corrected flag.
            setDate1904Flag(templateOfficeVersion, chartDoc);

            // Date cells are turned into text here, with or without the 1904 shift.
            DataGraph[] dataGraphs = buildDataGraphs(chartData, hasDate1904(chartDoc, templateOfficeVersion));
            // Alignment may add gap rows, which the date sort then orders with the rest.
            alignSeriesRows(dataGraphs);

            // Non-date-based tags keep the row order from alignment or from the data.
            if (tag.isDateBased())
                sortDateSeries(dataGraphs);
            // Returns one ChartInfo per graph, indexed like dataGraphs.
            List chartInfoArray = buildChartElements(chartDoc, dataGraphs);

            // Write out title.
            if (chartData.getChartTitle() != null && chartData.getChartTitle().length() > 0)
            {
                // Only a title already present in the template, with rich text, is updated.
                XmlElement2 elemTitle = (XmlElement2) chartDoc.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "/c:chartSpace/c:chart/c:title/c:tx/c:rich");
                if (elemTitle != null)
                {
                    // Only the text of the first run is replaced; other runs are left as they are.
                    DebugException2.breakIfDebug();
                    XmlNodeList ndlsRun = elemTitle.selectNodesWithNamespace("a", ChartXmlSupport.drawingMainNamespace, "//a:r");
                    boolean isFirst = true;
                    Iterator itRun = ndlsRun.iterator();
                    while (itRun.hasNext() && isFirst)
                    {
                        isFirst = false;
                        itRun.next();
                    }

                    // The first run of the first paragraph receives the whole title; other runs
                    // keep their text.
                    elemTitle = (XmlElement2) elemTitle.selectSingleNodeWithNamespace("a", ChartXmlSupport.drawingMainNamespace, "./a:p/a:r/a:t");
                    if (elemTitle != null)
                        elemTitle.setText(chartData.getChartTitle());
                }
            }

            //Add x-axis and y-axis titles only if they exist in template
            setAxisTitle(chartDoc, chartData.getXAxisTitle(), 'b');
            // The X title goes to the bottom axis, Y to the left and Z to the right, and each only
            // where that axis already has a title.
            setAxisTitle(chartDoc, chartData.getYAxisTitle(), 'l');
            setAxisTitle(chartDoc, chartData.getZAxisTitle(), 'r');

            // Counts across all graphs, so c:idx and c:order are unique in the chart. Two graphs
            // with 2 and 3 series get 0–1 and 2–4.
            int indexSeries = 0;
            for (int dataGraphIndex = 0; dataGraphIndex < dataGraphs.length; ++dataGraphIndex)
            {
                DataGraph dataGraph = dataGraphs[dataGraphIndex];
                // Relies on buildChartElements returning entries in graph order.
                ChartInfo chartInfo = (ChartInfo) chartInfoArray.get(dataGraphIndex);
                XmlElement2 chartElement = chartInfo.chartElement;
                // An element name unknown to chartTypeInfos skips writing series for that graph.
                ChartTypeInfo chartType = (ChartTypeInfo) ChartXmlSupport.chartTypeInfos.get(chartElement.getName());
                // The lookup can only fail for chart elements whose names are missing from
                // chartTypeInfos.
                if (chartType != null)
                {
                    // Area3D, stock and surface chart elements are passed to
                    // DebugException2.breakIf.
                    DebugException2.breakIf(chartElement.getName().equals(ChartXmlSupport.area3DChartName));
                    DebugException2.breakIf(chartElement.getName().equals(ChartXmlSupport.stockChartName));
                    DebugException2.breakIf(chartElement.getName().equals(ChartXmlSupport.surface3DChartName));
                    DebugException2.breakIf(chartElement.getName().equals(ChartXmlSupport.surfaceChartName));

                    // Find the point in the chart XML where the
                    // c:ser nodes should be inserted. The c:ser nodes should
                    // be inserted after any pre-series elements, but before any post-series
                    // elements for this chart type.
                    int seriesInsertPoint = 0;
                    // Reused charts have had their series removed, so usually only setting
                    // elements are scanned.
                    XmlNodeList serList = chartElement.selectNodesWithNamespace("c", ChartXmlSupport.chartNamespace, "./*");
                    Iterator serIter = serList.iterator();
                    while (serIter.hasNext())
                    {
                        XmlElement2 elem = (XmlElement2) serIter.next();

                        // If we hit a post-series node, then that is the insertion
                        // point.
                        if (!elem.getName().equals("ser"))
                        {
                            // Matched by local name against the type's list of pre-series
                            // elements.
                            boolean isPrev = false;
                            for (int ind = 0; ind < chartType.prevDataElements.length; ++ind)
                            {
                                if (chartType.prevDataElements[ind].equals(elem.getName()))
                                {
                                    isPrev = true;
                                    break;
                                }
                            }
                            if (!isPrev)
                                break;
                        }

                        // Existing c:ser nodes are counted too, so new series go after them.
                        seriesInsertPoint++;
                    }

                    //Add all to Chartml and series counter is increased
                    Iterator it = dataGraph.series.iterator();
                    // Series are written in DataSeries order, so template formatting follows the
                    // same positions.
                    while (it.hasNext())
                    {
                        DataSeries dataSeries = (DataSeries) it.next();

                        // Insert a series. The series data is filled in below.
                        XmlElement2 seriesElem = chartElement.insertElement(seriesInsertPoint, ChartXmlSupport.chartNamespace, "c:ser");
                        // idx and order carry the same chart-wide counter.
                        seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:idx").addAttributeChecked("val", Integer.toString(indexSeries));
                        seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:order").addAttributeChecked("val", Integer.toString(indexSeries));
                        // The title is written as a literal value, with an empty string for a null
                        // title.
                        seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:tx").addElement(ChartXmlSupport.chartNamespace, "c:v").setText((dataSeries.title == null) ? "" : dataSeries.title);

                        // If pie chart and is exploded then explode it!
                        if (ChartTag.isExploded(dataGraph.getTypeKey()))
                            seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:explosion").addAttributeChecked("val", "25");

                        // Template formatting is reused when the template chart had a series at
                        // this position. Nodes are appended in the order spPr, marker,
                        // invertIfNegative, dPt, dLbls, extLst.
                        if (chartInfo.seriesIndex < chartInfo.seriesInfos.size())
                        {
                            // The appended nodes are the detached template children, moved rather
                            // than copied.
                            SeriesInfo serInfo = chartInfo.seriesInfos.get(chartInfo.seriesIndex);
                            if (serInfo.spPr != null)
                                seriesElem.appendChild(serInfo.spPr);
                            if (serInfo.marker != null)
                                seriesElem.appendChild(serInfo.marker);
                            if (serInfo.invertIfNegative != null)
                                seriesElem.appendChild(serInfo.invertIfNegative);
                            if (serInfo.dataPoints != null)
                            {
                                Iterator iProps = serInfo.dataPoints.iterator();
                                while (iProps.hasNext())
                                    seriesElem.appendChild((XmlElement2) iProps.next());
                            }
                            if (serInfo.dataLabels != null)
                                seriesElem.appendChild(serInfo.dataLabels);
                            if (serInfo.extLst != null)
                                seriesElem.appendChild(serInfo.extLst);
                        } else if ("line:standard".equals(dataGraph.getTypeKey()))
                        {
                            // No marker, so turn them off.
                            XmlElement2 ndMarker = seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:marker");
                            ndMarker.addElement(ChartXmlSupport.chartNamespace, "c:symbol").addAttributeChecked("val", "none");
                        }
                        // markers only: the series line gets no fill
                        if ("xy:markers".equals(dataGraph.getTypeKey()))
                        {
                            // spPr, a:ln and a:noFill are each created only when missing, so
                            // template formatting is kept and extended.
                            XmlElement2 ndSpPr = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:spPr");
                            if (ndSpPr == null)
                                ndSpPr = seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:spPr");
                            XmlElement2 ndLn = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace("a", ChartXmlSupport.drawingMainNamespace, "a:ln");
                            if (ndLn == null)
                                ndLn = ndSpPr.addElement(ChartXmlSupport.drawingMainNamespace, "a:ln");
                            XmlElement2 ndNoFill = (XmlElement2) ndLn.selectSingleNodeWithNamespace("a", ChartXmlSupport.drawingMainNamespace, "a:noFill");
                            if (ndNoFill == null)
                                ndLn.addElement(ChartXmlSupport.drawingMainNamespace, "a:noFill");
                        }

                        // A series without its own marker gets symbol "none" only when the
                        // chart-level c:marker has val "0".
                        if (ChartTag.isMarkersOffType(dataGraph.getBaseType(), dataGraph.getSubtype()))
                        {
                            XmlElement2 ndMarker = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:marker");
                            // By not adding the marker node, we turn markers on. If we add the marker node with symbol="none", then we turn markers off.
                            if (ndMarker == null)
                            {
                                XmlElement2 ndChartMarker = (XmlElement2) chartElement.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:marker");
                                // Requires the chart-level marker, when present, to have a val
                                // attribute.
                                if (ndChartMarker != null && ndChartMarker.getAttributeValue("val").equals("0"))
                                {
                                    ndMarker = seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:marker");
                                    ndMarker.addElement(ChartXmlSupport.chartNamespace, "c:symbol").addAttributeChecked("val", "none");
                                }
                            }
                        }

                        // Custom error bars are written whenever the first row has an up value.
                        // Rows with a null error value are written as 0.0.
                        if (dataSeries.hasErrorBars())
                        {
                            // errBars is appended before the data literals.
                            XmlElement2 ndErrBars = seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:errBars");
                            // Custom error bars in both directions, from the error values of the rows.
                            ndErrBars.addElement(ChartXmlSupport.chartNamespace, "c:errBarType").addAttributeChecked("val", "both");
                            ndErrBars.addElement(ChartXmlSupport.chartNamespace, "c:errValType").addAttributeChecked("val", "cust");
                            ndErrBars.addElement(ChartXmlSupport.chartNamespace, "c:noEndCap").addAttributeChecked("val", "0");
                            XmlElement2 ndPlusNumLit = ndErrBars.addElement(ChartXmlSupport.chartNamespace, "c:plus").
                                    addElement(ChartXmlSupport.chartNamespace, "c:numLit");
                            ndPlusNumLit.addElement(ChartXmlSupport.chartNamespace, "c:formatCode").setText("General");
                            // One entry per row. A null up value stays 0.0, e.g. ups {0.5, null}
                            // are written as 0.5 and 0.0.
                            double[] errUps = dataSeries.getErrUps();
                            // ptCount equals the row count, matching the number of c:pt written.
                            ndPlusNumLit.addElement(ChartXmlSupport.chartNamespace, "c:ptCount").addAttributeChecked("val", "" + errUps.length);
                            for (int i7 = 0; i7 < errUps.length; ++i7)
                            {
                                XmlElement2 ndPt = ndPlusNumLit.addElement(ChartXmlSupport.chartNamespace, "c:pt");
                                ndPt.addAttributeChecked("idx", "" + i7);
                                ndPt.addElement(ChartXmlSupport.chartNamespace, "c:v").setText("" + errUps[i7]);
                            }
                            XmlElement2 ndMinusNumLit = ndErrBars.addElement(ChartXmlSupport.chartNamespace, "c:minus").
                                    addElement(ChartXmlSupport.chartNamespace, "c:numLit");
                            ndMinusNumLit.addElement(ChartXmlSupport.chartNamespace, "c:formatCode").setText("General");
                            double[] errDowns = dataSeries.getErrDowns();
                            ndMinusNumLit.addElement(ChartXmlSupport.chartNamespace, "c:ptCount").addAttributeChecked("val", "" + errDowns.length);
                            for (int i8 = 0; i8 < errDowns.length; ++i8)
                            {
                                XmlElement2 ndPt = ndMinusNumLit.addElement(ChartXmlSupport.chartNamespace, "c:pt");
                                ndPt.addAttributeChecked("idx", "" + i8);
                                ndPt.addElement(ChartXmlSupport.chartNamespace, "c:v").setText("" + errDowns[i8]);
                            }
                        }

                        // Write out each column of the series as a literal.
                        for (int colIndex = 0; colIndex < dataGraph.columnCount; ++colIndex)
                        {
                            // A column with no metadata has no data element at all, so later
                            // columns still use their own index into axisDataElements.
                            ColumnMetaData meta = dataGraph.columnMetadata[colIndex];
                            if (meta == null)
                                continue;

                            // Column 0 uses the type's first data element (c:cat or c:xVal). A
                            // graph with more columns than the type has names fails here, e.g.
                            // more than 2 for a bar chart.
                            XmlElement2 dataElem = seriesElem.addElement(ChartXmlSupport.chartNamespace, chartType.axisDataElements[colIndex]);
                            XmlElement2 literalElem;
                            // Text columns become c:strLit; numbers and dates become c:numLit with
                            // format "General" or "m/d/yyyy".
                            switch (meta.getType())
                            {
                                case 0:
                                case 2:
                                    DebugException2.breakIf(meta.getType() == 0);
                                    literalElem = dataElem.addElement(ChartXmlSupport.chartNamespace, "c:strLit");
                                    break;
                                case 1: // number
                                    literalElem = dataElem.addElement(ChartXmlSupport.chartNamespace, "c:numLit");
                                    literalElem.addElement(ChartXmlSupport.chartNamespace, "c:formatCode").setText("General");
                                    break;
                                case 3: // date
                                    literalElem = dataElem.addElement(ChartXmlSupport.chartNamespace, "c:numLit");
                                    literalElem.addElement(ChartXmlSupport.chartNamespace, "c:formatCode").setText("m/d/yyyy");
                                    break;
                                default:
                                    throw new RuntimeException("unknown data type " + meta.getType());
                            }

                            // Write out the data.
                            int ptCount = dataSeries.getPointCount();
                            // ptCount is the row count, and a c:pt is written for every row, so
                            // indices run 0 to ptCount-1 without gaps.
                            literalElem.addElement(ChartXmlSupport.chartNamespace, "c:ptCount").addAttributeChecked("val", Integer.toString(ptCount));

                            for (int indexData = 0; indexData < dataSeries.getPointCount(); ++indexData)
                            {
                                DataRow dataOn = dataSeries.getRow(indexData);
                                String textValue = dataOn.texts[colIndex];

                                // Null text comes from missing, infinite or NaN numbers, null
                                // dates, and gap rows from alignment.
                                if (textValue != null)
                                {
                                    XmlElement2 pointElem = literalElem.addElement(ChartXmlSupport.chartNamespace, "c:pt").addAttributeChecked("idx", Integer.toString(indexData));
                                    pointElem.addElement(ChartXmlSupport.chartNamespace, "c:v").setText(textValue);
                                } else
                                {
                                    // Missing values are written as a "#N/A" point rather than
                                    // left out.
                                    XmlElement2 pointElem = literalElem.addElement(ChartXmlSupport.chartNamespace, "c:pt").addAttributeChecked("idx", Integer.toString(indexData));
                                    pointElem.addElement(ChartXmlSupport.chartNamespace, "c:v").setText("#N/A");
                                }
                            }

                        }

                        // If there is a c:smooth element for that series use it otherwise,
                        // set the default smooth value, but only when necessary.
                        if (chartInfo.seriesIndex < chartInfo.seriesInfos.size())
                        {
                            // A template smooth node is moved after the data literals. Without
                            // one, line and xy series get an explicit 0.
                            SeriesInfo serInfo = chartInfo.seriesInfos.get(chartInfo.seriesIndex);
                            if (serInfo.smooth != null)
                                seriesElem.appendChild(serInfo.smooth);
                            else
                            {
                                // line and scatter series without a smooth element get an explicit 0
                                String graphBaseType = dataGraph.getBaseType();
                                if ("line".equals(graphBaseType) || "xy".equals(graphBaseType))
                                    seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:smooth").addAttributeChecked("val", "0");
                            }
                        }

                        // Line and scatter series without a smooth element take an explicit 0
                        // from the chart's smooth element.
                        if ("line".equals(dataGraph.getBaseType()) ||
                                "xy".equals(dataGraph.getBaseType()))
                        {
                            // Still without smooth, a line or xy series copies 0 from a
                            // chart-level smooth of 0.
                            XmlElement2 ndSmooth = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:smooth");
                            if (ndSmooth == null)
                            {
                                XmlElement2 ndChartSmooth = (XmlElement2) chartElement.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:smooth");
                                if (ndChartSmooth != null && ndChartSmooth.getAttributeValue("val").equals("0"))
                                    seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:smooth").addAttributeChecked("val", "0");
                            }
                        }

                        // For xy graphs the smooth value is finally decided by
                        // ChartTag.isSmoothScatter, overriding any value set above or taken from
                        // the template.
                        if ("xy".equals(dataGraph.getBaseType()))
                        {
                            XmlElement2 ndSmooth = (XmlElement2) seriesElem.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:smooth");
                            if (ndSmooth == null)
                                ndSmooth = seriesElem.addElement(ChartXmlSupport.chartNamespace, "c:smooth");
                            if (ndSmooth.hasAttribute("val"))
                                ndSmooth.removeAttribute("val");
                            // The val is removed first, so only the value chosen here remains.
                            if (ChartTag.isSmoothScatter(dataGraph.getBaseType(), dataGraph.getSubtype()))
                                ndSmooth.addAttributeChecked("val", "1");
                            else
                                ndSmooth.addAttributeChecked("val", "0");
                        }

                        // Moving the insert point keeps series in data order within the chart.
                        seriesInsertPoint++;
                        indexSeries++;
                        chartInfo.seriesIndex++;
                    }
                }
            }

            // truncate the chart points if requested
            if (maxPointLimit > 0)
                limitPoints();

            // The counts stay zero unless limitPoints removed series.
            return new ChartXmlResult(chartDoc, totalSeriesRemoved, totalPointsRemoved);
        }

        /**
         * Caps the total number of c:pt nodes by removing whole series. A depth-first walk credits
         * each c:pt to the most recently entered c:ser, which includes error-bar points. Series
         * are then detached in the key order of a HashMap until the excess is gone. Worked case: a
         * limit of 10 with series of 8 and 6 points gives an excess of 4; removing the 8-point
         * series first leaves -4, so 1 series and 8 points are counted as removed.
         */
        private void limitPoints() throws TinyException
        {
            // Counts every c:pt in the document, not just those in series.
            int totalPoints = 0;
            Stack<XmlNode> stack = new Stack<XmlNode>();
            // Keys are c:ser nodes, or null for points found before any series.
            Map<XmlNode, List<XmlElement2>> bySeries = new HashMap<XmlNode, List<XmlElement2>>();

            //count the points of each series, then remove whole series until the total is at most maxPointLimit
            stack.add(chartDoc.getRoot());
            // The stack is LIFO, so a series' subtree is fully walked before its siblings, and
            // points are credited to the right series.
            XmlNode currentSeries = null;
            while (!stack.isEmpty())
            {
                XmlNode parent = stack.pop();
                // A c:ser node becomes the current series when popped; its children are then
                // pushed.
                if (parent.getName().equals("ser"))
                    currentSeries = parent;
                Iterator it = parent.getElements().iterator();
                while (it.hasNext())
                {
                    XmlNode child = (XmlNode) it.next();
                    // c:pt nodes are counted and not pushed, so their children are never visited.
                    if (child.getName().equals("pt"))
                    {
                        List<XmlElement2> bucket = bySeries.get(currentSeries);
                        if (bucket == null)
                        {
                            bucket = new ArrayList<XmlElement2>();
                            bySeries.put(currentSeries, bucket);
                        }
                        // Only the bucket's size is used, as the series' point count.
                        bucket.add((XmlElement2) currentSeries);
                        ++totalPoints;
                    } else
                        stack.add(child);
                }
            }
            // Worked case: 14 points against a limit of 10 gives a delta of 4, which is the number
            // of points to shed.
            int delta = totalPoints - maxPointLimit;
            if (delta <= 0)
                //no need to remove any points
                return;

            // Keys are copied out before the loop detaches series.
            List<XmlNode> keys = new ArrayList<XmlNode>(bySeries.keySet());
            for (int i1 = 0; i1 < keys.size(); ++i1)
            {
                XmlNode ser = keys.get(i1);
                List<XmlElement2> bucket = bySeries.get(ser);
                // Removing the series removes all its points at once, so more points than the
                // excess may go.
                ser.detach();
                delta -= bucket.size();
                ++totalSeriesRemoved;
                totalPointsRemoved += bucket.size();
                if (delta <= 0)
                    break;
            }
        }

        /**
         * The template string is parsed from its UTF-8 bytes.
         */
        private XmlDocument parseChartXml() throws TinyException, IOException
        {
            return XmlDocument.parse(new ByteArrayInputStream(chartXml.getBytes("UTF8")));
        }
    }

    /**
     * The immutable result of one build: the filled document and how many series and points
     * limitPoints removed.
     */
    public static class ChartXmlResult
    {
        /**
         * The same document the builder edited, not a copy.
         */
        public final XmlDocument document;
        public final int totalSeriesRemoved;
        public final int totalPointsRemoved;

        public ChartXmlResult(XmlDocument document, int totalSeriesRemoved, int totalPointsRemoved)
        {
            this.document = document;
            this.totalSeriesRemoved = totalSeriesRemoved;
            this.totalPointsRemoved = totalPointsRemoved;
        }
    }

    //region Nested Type: ScatterAxisSet
    private static class ScatterAxisSet extends AxisSet
    {
        /**
         * Always two - the x and y axes respectively.
         */
        private static final int AXIS_COUNT = 2;

        /**
         * Index 0 holds the x axis and index 1 the y axis in every per-axis array below.
         */
        protected static final int X_AXIS_INDEX = 0;
        protected static final int Y_AXIS_INDEX = X_AXIS_INDEX + 1;
        /**
         * An id is set when an axis was bound, merged or created.
         */
        protected String[] axisIds;
        protected ColumnMetaData[] colMetadata;
        protected String[] axisSides;
        /**
         * True when the id is reused from an existing axis element, so attachAxes must not create
         * that axis again.
         */
        protected boolean[] axisOwned;

        /**
         * Sides stay null until configure or a bind sets them.
         */
        public ScatterAxisSet()
        {
            super();

            axisIds = new String[AXIS_COUNT];
            axisSides = new String[AXIS_COUNT];
            axisOwned = new boolean[AXIS_COUNT];
        }

        /**
         * The metadata array is the DataGraph's own, which is filled after this call.
         */
        public ScatterAxisSet(ColumnMetaData[] colMetadata, String axSideX, String axSideY)
        {
            super();
            axisIds = new String[AXIS_COUNT];
            axisSides = new String[AXIS_COUNT];
            axisOwned = new boolean[AXIS_COUNT];

            // Stores the metadata and both sides. A null side accepts an existing axis on any
            // side.
            configure(colMetadata, axSideX, axSideY);
        }

        /**
         * Sides are axPos codes, e.g. "b" for x and "l" or "r" for y.
         */
        public void configure(ColumnMetaData[] colMetadata, String axSideX, String axSideY)
        {
            this.colMetadata = colMetadata;
            axisSides[X_AXIS_INDEX] = axSideX;
            axisSides[Y_AXIS_INDEX] = axSideY;
        }

        /**
         * Binds the axes behind the chart's first two c:axId children, x then y. Each compatible
         * axis gives its id, is marked owned, fills in a missing side from its axPos, and is
         * struck off the unused list when one is given. The chart must hold at least two axId
         * children that refer to existing axes.
         */
        @Override
        public void bindAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart, List unusedAxisIDs) throws BadElementException
        {
            // determine which axis is associated to bind and what axis side is to be kept. 
            XmlNodeList ndlsAxId = ndChart.selectNodesWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:axId");
            Iterator itAxId = ndlsAxId.iterator();

            // bind existing axis elements first
            XmlElement2 ndAxId0 = (XmlElement2) itAxId.next();
            // The first c:axId of a scatter chart is taken as its x axis.
            String axId0 = ndAxId0.getAttributeValue("val");
            // Finds the plot-area axis with this id; the axPos condition keeps chart elements out.
            XmlElement2 ndAx0 = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[" + "c:axId/@val='" + axId0 + "' and c:axPos]");
            // A catAx as x axis throws BadElementException inside isCompatibleAxis.
            if (isCompatibleAxis(X_AXIS_INDEX, ndAx0, ArrayChecks.isNullOrShorter(colMetadata, 1) ? null : colMetadata[0], axisSides))
            {
                // shared axis will be associated with this chartType
                axisIds[X_AXIS_INDEX] = axId0;
                // Owned axes are reused by attachAxes as they are.
                axisOwned[X_AXIS_INDEX] = true;
                // A configured side wins; otherwise the axis keeps its current side.
                if (axisSides[X_AXIS_INDEX] == null)
                {
                    XmlElement2 ndAxPos0 = (XmlElement2) ndAx0.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
                    String axSide0 = ndAxPos0.getAttributeValue("val");
                    axisSides[X_AXIS_INDEX] = axSide0;
                }
                // A null list, as passed by findExistingCharts, leaves ids free for other charts.
                if (unusedAxisIDs != null && unusedAxisIDs.contains(axisIds[X_AXIS_INDEX]))
                    unusedAxisIDs.remove(axisIds[X_AXIS_INDEX]);
            }

            // The second c:axId is taken as the y axis.
            XmlElement2 ndAxId1 = (XmlElement2) itAxId.next();
            String axId1 = ndAxId1.getAttributeValue("val");
            XmlElement2 ndAx1 = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[" + "c:axId/@val='" + axId1 + "' and c:axPos]");
            if (isCompatibleAxis(Y_AXIS_INDEX, ndAx1, ArrayChecks.isNullOrShorter(colMetadata, (Y_AXIS_INDEX + 1)) ? null : colMetadata[Y_AXIS_INDEX], axisSides))
            {
                // shared axis will be associated with this chartType
                axisIds[Y_AXIS_INDEX] = axId1;
                axisOwned[Y_AXIS_INDEX] = true;
                if (axisSides[Y_AXIS_INDEX] == null)
                {
                    XmlElement2 ndAxPos1 = (XmlElement2) ndAx1.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
                    String axSide1 = ndAxPos1.getAttributeValue("val");
                    axisSides[Y_AXIS_INDEX] = axSide1;
                }

                if (unusedAxisIDs != null && unusedAxisIDs.contains(axisIds[Y_AXIS_INDEX]))
                    unusedAxisIDs.remove(axisIds[Y_AXIS_INDEX]);
            }
        }

        /**
         * Accepts only another ScatterAxisSet; any other kind is ignored.
         */
        @Override
        public void mergeAxisSet(AxisSet other, List unusedAxisIDs)
        {
            if (!(other instanceof ScatterAxisSet))
                return;

            ScatterAxisSet axisSet = (ScatterAxisSet) other;
            // Both axes are considered.
            mergeAxes(axisSet, unusedAxisIDs, AXIS_COUNT);
        }

        /**
         * Fills only slots still without an id, taking the other set's id when sides agree.
         * Ownership is taken only from a set not marked secondary. An id taken without ownership
         * makes attachAxes create a new hidden axis in its place rather than reuse it.
         */
        protected void mergeAxes(ScatterAxisSet axisSet, List unusedAxisIDs, int numAx)
        {
            for (int i = 0; i < numAx; ++i)
            {
                // Worked case: own x side "b" and the other set's "b" (or either null) agree; "b"
                // against "t" does not.
                if (axisIds[i] == null && isCompatibleSide(i, axisSet))
                {
                    axisIds[i] = axisSet.axisIds[i];
                    // Sets from findExistingCharts are not secondary, so their ids become owned.
                    // Sets from earlier data graphs are secondary, so theirs do not.
                    axisOwned[i] = !axisSet.isSecondary(); // do not secure ownership from secondary axisSet
                    if (axisOwned[i] && unusedAxisIDs.contains(axisIds[i]))
                        unusedAxisIDs.remove(axisIds[i]);
                }
            }
        }

        /**
         * Creates every axis not owned, then appends two c:axId children to the chart, x then y.
         * Missing sides default to "b" and "l". An x axis on "t" or a y axis on "r" crosses at
         * max. When any id was already known, the set counts as secondary: y is created first, and
         * an axis whose id was known but not owned is created hidden with a new id.
         */
        @Override
        public void attachAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart)
        {
            boolean haveXID = axisIds[X_AXIS_INDEX] != null;
            boolean haveYID = axisIds[Y_AXIS_INDEX] != null;
            // True when bind or merge left at least one id, owned or not.
            boolean isSecondary = haveXID || haveYID;
            // An owned id is reused; otherwise a new random id is used, even if an unowned id was
            // recorded.
            String xId = axisOwned[X_AXIS_INDEX] ? axisIds[X_AXIS_INDEX] : ChartXmlSupport.randomId();
            String yId = axisOwned[Y_AXIS_INDEX] ? axisIds[Y_AXIS_INDEX] : ChartXmlSupport.randomId();
            // Defaults put x at the bottom and y on the left.
            String xAxSide = (axisSides[X_AXIS_INDEX] == null) ? "b" : axisSides[X_AXIS_INDEX];
            String yAxSide = (axisSides[Y_AXIS_INDEX] == null) ? "l" : axisSides[Y_AXIS_INDEX];
            // Axes on the far edge cross their partner at its maximum.
            boolean xAxCrossesMax = ChartXmlSupport.legendPosTop.equals(xAxSide);
            boolean yAxCrossesMax = ChartXmlSupport.legendPosRight.equals(yAxSide);

            // Worked case: a merged, unowned x id and no y id make isSecondary true. A visible y
            // axis is created, then a hidden x axis with a new id.
            if (isSecondary)
            {
                // the y axis is defined first, then the x axis
                if (!axisOwned[Y_AXIS_INDEX]) // define all unowned axes
                {
                    // The hidden flag equals whether a y id was already known.
                    ChartXmlSupport.createAxis(ndPlotArea, ChartXmlSupport.valAxNodeName, yId, xId, yAxSide, haveYID, yAxCrossesMax);
                    axisIds[Y_AXIS_INDEX] = yId;
                }
                if (!axisOwned[X_AXIS_INDEX]) // define all unowned axes
                {
                    ChartXmlSupport.createAxis(ndPlotArea, ChartXmlSupport.valAxNodeName, xId, yId, xAxSide, haveXID, xAxCrossesMax);
                    axisIds[X_AXIS_INDEX] = xId;
                }
            } else
            {
                // just define them in order
                if (!axisOwned[X_AXIS_INDEX]) // define all unowned axes
                {
                    // With nothing bound, both new axes are visible valAx elements that cross each
                    // other.
                    ChartXmlSupport.createAxis(ndPlotArea, ChartXmlSupport.valAxNodeName, xId, yId, xAxSide, false, xAxCrossesMax);
                    axisIds[X_AXIS_INDEX] = xId;
                }
                if (!axisOwned[Y_AXIS_INDEX]) // define all unowned axes
                {
                    ChartXmlSupport.createAxis(ndPlotArea, ChartXmlSupport.valAxNodeName, yId, xId, yAxSide, false, yAxCrossesMax);
                    axisIds[Y_AXIS_INDEX] = yId;
                }
            }

            // x is referenced first, matching the order bindAxes reads back.
            ndChart.addElement(ChartXmlSupport.chartNamespace, "c:axId").addAttributeChecked("val", xId);
            ndChart.addElement(ChartXmlSupport.chartNamespace, "c:axId").addAttributeChecked("val", yId);
        }

        /**
         * An axis fits a scatter slot only if it is a valAx and its axPos matches the configured
         * side for that slot, or one of them is unset. A catAx offered as the x axis throws
         * BadElementException instead of returning false.
         */
        protected static boolean isCompatibleAxis(int ind, XmlElement2 ndAx, ColumnMetaData meta, String[] axisSides) throws BadElementException
        {
            String axName = ndAx.getName();
            String axSide = null;
            XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
            if (ndAxPos != null)
                axSide = ndAxPos.getAttributeValue("val");
            // compatible if side is unspecified or side is specified and is not inconsistent
            boolean isCompatXaxSide = (axisSides[X_AXIS_INDEX] == null) || (axSide == null) || axisSides[X_AXIS_INDEX].equals(axSide);
            // Both side tests are computed, but only the one for the slot in question is used in
            // the result.
            boolean isCompatYaxSide = (axisSides[Y_AXIS_INDEX] == null) || (axSide == null) || axisSides[Y_AXIS_INDEX].equals(axSide);

            // a category axis cannot be the X axis of a scatter chart
            if (ChartXmlSupport.catAxNodeName.equals(ndAx.getName()) && (ind == X_AXIS_INDEX))
                throw new BadElementException("X-Axis of Scatter Chart cannot be of type Category Axis.");

            // Any non-valAx, such as dateAx or a catAx offered as y, is incompatible.
            return ChartXmlSupport.valAxNodeName.equals(ndAx.getName())
                    &&
                    ((ind == X_AXIS_INDEX) && isCompatXaxSide ||
                            (ind == Y_AXIS_INDEX) && isCompatYaxSide);
        }

        /**
         * Sides agree when either is unset or both are equal.
         */
        protected boolean isCompatibleSide(int ind, ScatterAxisSet axisSet)
        {
            return (axisSides[ind] == null) || (axisSet.axisSides[ind] == null) || axisSides[ind].equals(axisSet.axisSides[ind]);
        }
    }

    //endregion

    //region Nested Type: CategoryAxisSet
    private static class CategoryAxisSet extends AxisSet
    {
        /**
         * Always two - for a category axis, the independent and dependent axes
         * respectively.
         */
        private static final int AXIS_COUNT = 2;

        /**
         * Index 0 holds the category or date axis and index 1 the value axis in every array below.
         */
        private static final int INDEPENDENT_INDEX = 0;
        private static final int DEPENDENT_INDEX = INDEPENDENT_INDEX + 1;

        /**
         * Ids of bound, merged or created axes, used for crossAx values and chart references.
         */
        private String[] axisIds = new String[AXIS_COUNT];
        /**
         * Kept so that crossAx and axPos can be rewritten on the actual nodes.
         */
        private XmlElement2[] axisElements = new XmlElement2[AXIS_COUNT];
        private String[] axisSides = new String[AXIS_COUNT];
        /**
         * Shared with the DataGraph; attachAxes reads the type of column 0 to choose between catAx
         * and dateAx.
         */
        private ColumnMetaData[] colMetadata;

        public CategoryAxisSet()
        {
            super();
        }

        public CategoryAxisSet(ColumnMetaData[] colMetadata, String axIndSide, String axDepSide)
        {
            super();
            configure(colMetadata, axIndSide, axDepSide);
        }

        /**
         * Sides are axPos codes, e.g. "b" for the independent axis and "l" for the dependent one.
         */
        public void configure(ColumnMetaData[] colMetadata, String axIndSide, String axDepSide)
        {
            this.colMetadata = colMetadata;
            axisSides[INDEPENDENT_INDEX] = axIndSide;
            axisSides[DEPENDENT_INDEX] = axDepSide;
        }

        /**
         * Binds the axes behind the chart's first two c:axId children. The independent axis may be
         * of any kind; the dependent one must be a valAx. Each accepted axis gives its id and
         * element and, when unset, its side. The two axes are then made to reference each other.
         * The chart must hold two axId children that refer to existing axes.
         */
        @Override
        public void bindAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart, List unusedAxisIDs)
        {
            // determine which axis is associated to bind and what axis side is to be kept. 
            XmlNodeList ndlsAxId = ndChart.selectNodesWithNamespace("c", ChartXmlSupport.chartNamespace, "./c:axId");
            Iterator itAxId = ndlsAxId.iterator();

            // bind existing axis elements first
            XmlElement2 ndAxId0 = (XmlElement2) itAxId.next();
            String axId0 = ndAxId0.getAttributeValue("val");
            XmlElement2 ndAx0 = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[" + "c:axId/@val='" + axId0 + "' and c:axPos]");
            // The independent slot accepts catAx, dateAx or valAx, as long as the sides agree.
            if (isCompatibleAxis(ndAx0, INDEPENDENT_INDEX, ArrayChecks.isNullOrShorter(colMetadata, (INDEPENDENT_INDEX + 1)) ? null : colMetadata[INDEPENDENT_INDEX], axisSides))
            {
                // shared axis will be associated with this chartType
                axisIds[INDEPENDENT_INDEX] = axId0;
                axisElements[INDEPENDENT_INDEX] = ndAx0;
                if (axisSides[INDEPENDENT_INDEX] == null)
                {
                    XmlElement2 ndAxPos0 = (XmlElement2) ndAx0.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
                    axisSides[INDEPENDENT_INDEX] = ndAxPos0.getAttributeValue("val");
                }

                if (unusedAxisIDs != null && unusedAxisIDs.contains(axisIds[INDEPENDENT_INDEX]))
                    unusedAxisIDs.remove(axisIds[INDEPENDENT_INDEX]);
            }

            // The second c:axId is taken as the dependent axis.
            XmlElement2 ndAxId1 = (XmlElement2) itAxId.next();
            String axId1 = ndAxId1.getAttributeValue("val");
            XmlElement2 ndAx1 = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "./*[" + "c:axId/@val='" + axId1 + "' and c:axPos]");
            if (isCompatibleAxis(ndAx1, DEPENDENT_INDEX, ArrayChecks.isNullOrShorter(colMetadata, (DEPENDENT_INDEX + 1)) ? null : colMetadata[DEPENDENT_INDEX], axisSides))
            {
                // shared axis will be associated with this chartType
                axisIds[DEPENDENT_INDEX] = axId1;
                axisElements[DEPENDENT_INDEX] = ndAx1;
                if (axisSides[DEPENDENT_INDEX] == null)
                {
                    XmlElement2 ndAxPos1 = (XmlElement2) ndAx1.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
                    axisSides[DEPENDENT_INDEX] = ndAxPos1.getAttributeValue("val");
                }

                if (unusedAxisIDs != null && unusedAxisIDs.contains(axisIds[DEPENDENT_INDEX]))
                    unusedAxisIDs.remove(axisIds[DEPENDENT_INDEX]);
            }

            // make the two axes reference each other
            crossReferenceAxes();
        }

        /**
         * Takes over every compatible axis of another CategoryAxisSet, even into slots that
         * already hold one, and strikes the ids off the unused list. The other set must hold both
         * axis elements, since each is inspected.
         */
        @Override
        public void mergeAxisSet(AxisSet other, List unusedAxisIDs)
        {
            if (!(other instanceof CategoryAxisSet))
                return;

            CategoryAxisSet axisSet = (CategoryAxisSet) other;
            // any axis is taken over as long as it is compatible with the current configuration
            for (int i1 = 0; i1 < AXIS_COUNT; ++i1)
            {
                // Column metadata is passed only when at least two columns exist.
                if (isCompatibleAxis(axisSet.axisElements[i1], i1, ArrayChecks.isNullOrShorter(colMetadata, 2) ? null : colMetadata[i1], axisSides))
                {
                    // Both id and element are copied, so crossReferenceAxes can edit the shared
                    // nodes.
                    axisIds[i1] = axisSet.axisIds[i1];
                    axisElements[i1] = axisSet.axisElements[i1];
                    if (unusedAxisIDs.contains(axisIds[i1]))
                        unusedAxisIDs.remove(axisIds[i1]);
                }
            }

            // make the two axes reference each other
            crossReferenceAxes();
        }

        /**
         * Creates whichever axis is still missing, corrects sides on reused axes of horizontal bar
         * charts, links both axes by crossAx, hides a new secondary category axis, and appends two
         * c:axId children to the chart. Worked case: a line graph configured "b"/"r" with nothing
         * bound gets a catAx at "b" and a valAx at "r" crossing max; the catAx is hidden because
         * "b" with "r" is a secondary pair.
         */
        @Override
        public void attachAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart)
        {
            boolean haveInd = axisIds[INDEPENDENT_INDEX] != null;
            boolean haveDep = axisIds[DEPENDENT_INDEX] != null;
            String indId = haveInd ? axisIds[INDEPENDENT_INDEX] : ChartXmlSupport.randomId();
            String depId = haveDep ? axisIds[DEPENDENT_INDEX] : ChartXmlSupport.randomId();
            // Horizontal bars (barDir "bar") put categories on the left and values at the bottom
            // by default.
            boolean isBarChart = ChartXmlSupport.isHorizontalBarChart(ndChart);
            // A configured side always wins over these defaults.
            String indAxSide = (axisSides[INDEPENDENT_INDEX] == null) ? (isBarChart ? "l" : "b") : axisSides[INDEPENDENT_INDEX];
            String depAxSide = (axisSides[DEPENDENT_INDEX] == null) ? (isBarChart ? "b" : "l") : axisSides[DEPENDENT_INDEX];
            // Axes on "r" or "t" cross at the maximum.
            boolean isIndCrossesMax = ChartXmlSupport.legendPosRight.equals(indAxSide) || ChartXmlSupport.legendPosTop.equals(indAxSide);
            boolean isDepCrossesMax = ChartXmlSupport.legendPosRight.equals(depAxSide) || ChartXmlSupport.legendPosTop.equals(depAxSide);

            // A missing independent axis is created as catAx, or as dateAx when column 0 has type
            // 3.
            if (!haveInd)
            {
                String axNodeName = ChartXmlSupport.catAxNodeName;
                // a date x column (type 3) gets a date axis
                if (!ArrayChecks.isNullOrShorter(colMetadata, 1) && colMetadata[0].getType() == 3)
                    axNodeName = ChartXmlSupport.dateAxNodeName;
                // The new axis crosses the dependent id, which may itself be new.
                axisElements[INDEPENDENT_INDEX] = ChartXmlSupport.createAxis(ndPlotArea, axNodeName, indId, depId, indAxSide, false, isIndCrossesMax);
                axisIds[INDEPENDENT_INDEX] = indId;
            } else if (isBarChart && (axisElements[INDEPENDENT_INDEX] != null))
            {
                // force axSide for a bar chart with existing axis
                XmlElement2 ndAxPos = (XmlElement2) axisElements[INDEPENDENT_INDEX].selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
                // A reused independent axis of a horizontal bar is moved to the left, whatever its
                // configured side.
                if (ndAxPos.hasAttribute("val"))
                    ndAxPos.removeAttribute("val");
                ndAxPos.addAttributeChecked("val", legendPosLeft);
            }

            // A missing dependent axis is always created as a valAx.
            if (!haveDep)
            {
                axisElements[DEPENDENT_INDEX] = ChartXmlSupport.createAxis(ndPlotArea, ChartXmlSupport.valAxNodeName, depId, indId, depAxSide, false, isDepCrossesMax);
                axisIds[DEPENDENT_INDEX] = depId;
            } else if (isBarChart && (axisElements[DEPENDENT_INDEX] != null))
            {
                // force axSide for a bar chart with existing axis 
                XmlElement2 ndAxPos = (XmlElement2) axisElements[DEPENDENT_INDEX].selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
                if (ndAxPos.hasAttribute("val"))
                    ndAxPos.removeAttribute("val");
                ndAxPos.addAttributeChecked("val", "b");
            }

            // make the two axes reference each other
            crossReferenceAxes();

            // Only a newly created independent axis can be hidden here; a reused one keeps its
            // delete value.
            if (axisElements[INDEPENDENT_INDEX] != null && axisElements[DEPENDENT_INDEX] != null && !haveInd)
            {
                // a new independent axis paired b-r or l-t is a secondary axis and is hidden
                boolean isSecondaryIndAxis = ("b".equals(indAxSide) && "r".equals(depAxSide)) ||
                        ("l".equals(indAxSide) && "t".equals(depAxSide));

                if (isSecondaryIndAxis)
                {
                    // createAxis always adds c:delete, so the node exists.
                    XmlElement2 ndDelete = (XmlElement2) axisElements[INDEPENDENT_INDEX].selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:delete");
                    ndDelete.removeAttribute("val");
                    ndDelete.addAttributeChecked("val", "1");
                }
            }

            // register axIds to the current chart
            ndChart.addElement(ChartXmlSupport.chartNamespace, "c:axId").addAttributeChecked("val", indId);
            // The independent id is appended first, then the dependent one, the order bindAxes and
            // getValueAxisSide expect.
            ndChart.addElement(ChartXmlSupport.chartNamespace, "c:axId").addAttributeChecked("val", depId);
        }

        /**
         * Ensures the two axes refer to each other if they both exist.
         */
        private void crossReferenceAxes()
        {
            // Both axis nodes must hold a c:crossAx child; axes made by createAxis always do.
            if (axisElements[INDEPENDENT_INDEX] != null && axisElements[DEPENDENT_INDEX] != null)
            {
                // Each crossAx val is replaced by the other axis' id.
                XmlElement2 ndCrossAxInd = (XmlElement2) axisElements[INDEPENDENT_INDEX].selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:crossAx");
                XmlElement2 ndCrossAxDep = (XmlElement2) axisElements[DEPENDENT_INDEX].selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:crossAx");
                ndCrossAxInd.removeAttribute("val");
                ndCrossAxInd.addAttributeChecked("val", axisIds[DEPENDENT_INDEX]);
                ndCrossAxDep.removeAttribute("val");
                ndCrossAxDep.addAttributeChecked("val", axisIds[INDEPENDENT_INDEX]);
            }
        }

        /**
         * Verify if an axis element is shareable in current category
         */
        private static boolean isCompatibleAxis(XmlElement2 ndAx, int ind, ColumnMetaData meta, String[] axisSides)
        {
            // An independent slot checks only the side. A dependent slot also requires a valAx.
            String axName = ndAx.getName();
            // verify side
            String axSide = null;
            XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNodeWithNamespace("c", ChartXmlSupport.chartNamespace, "c:axPos");
            if (ndAxPos != null)
                axSide = ndAxPos.getAttributeValue("val");
            // compatible if side is unspecified or side is specified and is not inconsistent
            boolean isCompatIndAxSide = (axisSides[INDEPENDENT_INDEX] == null) || (axSide == null) || axisSides[INDEPENDENT_INDEX].equals(axSide);
            boolean isCompatDepAxSide = (axisSides[DEPENDENT_INDEX] == null) || (axSide == null) || axisSides[DEPENDENT_INDEX].equals(axSide);

            // Any axis kind fits the independent slot.
            if (ind == INDEPENDENT_INDEX)
                return isCompatIndAxSide;
            // A dependent side mismatch rejects the axis before its kind is checked.
            if (!isCompatDepAxSide)
                return false;
            // Only a valAx fits the dependent slot.
            return ChartXmlSupport.valAxNodeName.equals(axName);
        }
    }

    //endregion

    //region Nested Type: AxisSet
    private abstract static class AxisSet
    {

        /**
         * Marked true for sets created by DataGraph and false for sets made in findExistingCharts.
         * ScatterAxisSet.mergeAxes reads it to decide ownership.
         */
        private boolean secondary;

        public AxisSet()
        {
            super();
        }

        /**
         * Records axes the chart already references; a null list means no ids are struck off.
         */
        public abstract void bindAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart, List unusedAxisIDs) throws BadElementException;

        /**
         * Copies compatible axes from another set of the same kind.
         */
        public abstract void mergeAxisSet(AxisSet other, List unusedAxisIDs);

        /**
         * Creates missing axes and appends the chart's c:axId references.
         */
        public abstract void attachAxes(XmlElement2 ndPlotArea, XmlElement2 ndChart);

        /**
         * Set only by the DataGraph constructor in the code here.
         */
        public void setSecondary(boolean value)
        {
            secondary = value;
        }

        public boolean isSecondary()
        {
            return secondary;
        }

    }

    //endregion

    //region Nested Type: ScatterAxisSetFactory
    private static class ScatterAxisSetFactory extends AxisSetFactory
    {
        /**
         * Instances are created only inside AxisSetFactory's static block.
         */
        private ScatterAxisSetFactory()
        {
            super();
        }

        @Override
        protected AxisSet createAxisSet()
        {
            return new ScatterAxisSet();
        }

        /**
         * Builds a set configured with metadata and sides.
         */
        protected AxisSet createAxisSetWithMetadata(ColumnMetaData[] colMetadata, String axSideX, String axSideY)
        {
            return new ScatterAxisSet(colMetadata, axSideX, axSideY);
        }
    }

    //endregion

    //region Nested Type: CategoryAxisSetFactory
    private static class CategoryAxisSetFactory extends AxisSetFactory
    {
        private CategoryAxisSetFactory()
        {
            super();
        }

        @Override
        protected AxisSet createAxisSet()
        {
            return new CategoryAxisSet();
        }

        /**
         * Builds a category set configured with metadata and sides.
         */
        protected AxisSet createAxisSetWithMetadata(ColumnMetaData[] colMetadata, String axIndSide, String axDepSide)
        {
            return new CategoryAxisSet(colMetadata, axIndSide, axDepSide);
        }
    }

    //endregion

    //region Nested Type: AxisSetFactory
    private abstract static class AxisSetFactory
    {
        /**
         * Keyed by 2-D chart element names only. Pie, doughnut, of-pie and all 3-D names have no
         * entry, so such charts get no axis set.
         */
        private static HashMap factoriesByGraphType;

        static
        {
            // Filled once when the class loads, one factory instance per kind.
            factoriesByGraphType = new HashMap();
            // Area, bar, line, radar, stock and surface share the category factory.
            AxisSetFactory xyCatAxisSetFactory = new CategoryAxisSetFactory();
            factoriesByGraphType.put(ChartXmlSupport.areaChartName, xyCatAxisSetFactory);
            factoriesByGraphType.put(ChartXmlSupport.barChartName, xyCatAxisSetFactory);
            factoriesByGraphType.put(ChartXmlSupport.lineChartName, xyCatAxisSetFactory);
            factoriesByGraphType.put(ChartXmlSupport.radarChartName, xyCatAxisSetFactory);
            factoriesByGraphType.put(ChartXmlSupport.stockChartName, xyCatAxisSetFactory);
            factoriesByGraphType.put(ChartXmlSupport.surfaceChartName, xyCatAxisSetFactory);
            // Scatter and bubble share the scatter factory.
            AxisSetFactory scatterAxisSetFactory = new ScatterAxisSetFactory();
            factoriesByGraphType.put(ChartXmlSupport.scatterChartName, scatterAxisSetFactory);
            factoriesByGraphType.put(ChartXmlSupport.bubbleChartName, scatterAxisSetFactory);
        }

        /**
         * Returns a new unconfigured set for the element name, or null when the name has no
         * factory.
         */
        public static AxisSet createAxisSetFor(String graphMainType)
        {
            AxisSet ret = null;
            // The null result tells callers to skip axis handling.
            if (!factoriesByGraphType.containsKey(graphMainType))
                // unknown graphType
                return null;
            ret = ((AxisSetFactory) factoriesByGraphType.get(graphMainType)).createAxisSet();
            return ret;
        }

        /**
         * Subclasses return a new set for each call.
         */
        protected abstract AxisSet createAxisSet();

    }

    //endregion

    //region Nested Type: DataGraph
    public static class DataGraph
    {
        /**
         * Number of data columns, one less than the data set reports.
         */
        private int columnCount;
        private String graphBaseType;
        private String graphSubtype;
        private String yAxSide;
        private String xAxSide;
        private String dateRange;

        /**
         * Filled by buildDataGraphs from the first point of the first series, and shared with the
         * axis set.
         */
        ColumnMetaData[] columnMetadata;
        /**
         * Null for graph types without axes; buildChartElements then skips all axis work.
         */
        private AxisSet axisSet;
        /**
         * Replaced series by series during alignment.
         */
        private List<DataSeries> series;

        /**
         * Copies the type and sides from the data set, sizes the metadata array, and creates and
         * configures the axis set. Side names "left"/"bottom" become axPos codes. A bar graph
         * swaps them: y "left" becomes "b" and x "bottom" becomes "l". Worked case: a bar with y
         * "right" and x "bottom" gets sides "l" and "t".
         */
        private DataGraph(IGraphDataSet graphDataSet)
        {
            // ignoring first column which is for x-axis labels
            columnCount = graphDataSet.getNumColumns() - 1;
            // The base type drives the mapping choice and the per-series tweaks in buildInternal.
            graphBaseType = graphDataSet.getGraphBaseType();
            graphSubtype = graphDataSet.getGraphSubtype();
            yAxSide = graphDataSet.getGraphYAxSide();
            xAxSide = graphDataSet.getGraphXAxSide();
            dateRange = graphDataSet.getDateRange();
            // Created empty here and filled later, after the axis set has stored the same array.
            columnMetadata = new ColumnMetaData[columnCount];
            // The type is first mapped to a 2-D element name.
            axisSet = AxisSetFactory.createAxisSetFor(toChartMlType(graphBaseType));
            if (axisSet != null)
                axisSet.setSecondary(true); // assume that primary set is already available in original chartXML

            // Both axis-set kinds receive this graph's metadata array and axPos codes.
            if (axisSet instanceof CategoryAxisSet)
            {
                // Non-bar category graphs keep x at the bottom or top and y on the left or right.
                if (!"bar".equals(graphBaseType))
                {
                    // Any y side other than "left" gives "r"; any x side other than "bottom" gives
                    // "t".
                    String yAxSideChartml = "left".equals(yAxSide) ? ChartXmlSupport.legendPosLeft : ChartXmlSupport.legendPosRight;
                    String xAxSideChartml = "bottom".equals(xAxSide) ? ChartXmlSupport.legendPosBottom : ChartXmlSupport.legendPosTop;
                    ((CategoryAxisSet) axisSet).configure(columnMetadata, xAxSideChartml, yAxSideChartml);
                } else
                {
                    // Horizontal bars turn the y side into bottom/top and the x side into
                    // left/right.
                    String yAxSideChartml = "left".equals(yAxSide) ? ChartXmlSupport.legendPosBottom : ChartXmlSupport.legendPosTop;
                    String xAxSideChartml = "bottom".equals(xAxSide) ? ChartXmlSupport.legendPosLeft : ChartXmlSupport.legendPosRight;
                    ((CategoryAxisSet) axisSet).configure(columnMetadata, xAxSideChartml, yAxSideChartml);
                }
            } else if (axisSet instanceof ScatterAxisSet)
            {
                // Scatter uses only the y side; x is fixed to "b".
                String axSideChartml = "left".equals(yAxSide) ? ChartXmlSupport.legendPosLeft : ChartXmlSupport.legendPosRight;
                // the scatter X axis is always at the bottom
                ((ScatterAxisSet) axisSet).configure(columnMetadata, "b", axSideChartml);
            }

            series = new ArrayList<DataSeries>();
        }

        public void addSeries(DataSeries seriesAdd)
        {
            series.add(seriesAdd);
        }

        public int seriesCount()
        {
            return series.size();
        }

        public DataSeries getSeries(int index)
        {
            return series.get(index);
        }

        /**
         * Base type and subtype joined by a colon, e.g. "line:standard" or "xy:markers". A null
         * subtype gives "line:null".
         */
        public String getTypeKey()
        {
            return graphBaseType + ":" + graphSubtype;
        }

        public String getBaseType()
        {
            return graphBaseType;
        }

        public String getSubtype()
        {
            return graphSubtype;
        }

        public String getYAxSide()
        {
            return yAxSide;
        }

        /**
         * Returns the raw side name ("bottom" or "top"), which alignSeriesRows compares.
         */
        public String getXAxSide()
        {
            return xAxSide;
        }

        public String getDateRange()
        {
            return dateRange;
        }

    }

    //endregion

    //region Nested Type: DataSeries
    public static class DataSeries
    {
        /**
         * Written as the series' c:tx value, empty when null.
         */
        private String title;
        /**
         * Carried through alignment unchanged.
         */
        private String ohlcv;
        /**
         * Raw list of DataRow objects in plotting order.
         */
        private List rows;

        private DataSeries(String title, String ohlvc)
        {
            this.title = title;
            this.ohlcv = ohlvc;
            rows = new ArrayList();
        }

        public void addRow(DataRow row)
        {
            rows.add(row);
        }

        public int getRowCount()
        {
            return rows.size();
        }

        public DataRow getRow(int index)
        {
            return (DataRow) rows.get(index);
        }

        /**
         * Inserts a row with the x label and value in cell 0 and null in the rest. The width comes
         * from row 0, so the series must not be empty.
         */
        public void insertRow(int indexInsert, String label, Object actualVal)
        {
            // Throws on an empty series.
            int numCols = getRow(0).getColumnCount();
            DataRow row = new DataRow(numCols);
            // column 0 holds the x value
            row.setCell(0, label, actualVal);
            // the remaining columns are set to null
            for (int ind = 1; ind < numCols; ++ind)
                row.setCell(ind, null, null);
            // Later rows shift up by one.
            rows.add(indexInsert, row);
        }

        /**
         * Same as insertRow, but with the width given by the caller, so it also works on an empty
         * series.
         */
        public void insertRowWithCount(int indexInsert, String label, Object actualVal, int numCols)
        {
            DataRow row = new DataRow(numCols);
            // column 0 holds the x value
            row.setCell(0, label, actualVal);
            // the remaining columns are set to null
            for (int ind = 1; ind < numCols; ++ind)
                row.setCell(ind, null, null);
            rows.add(indexInsert, row);
        }

        /**
         * Returns the index of the first row whose column 0 text equals the label, or -1. Rows
         * with null text never match.
         */
        public int findRowIndex(String label)
        {
            for (int index = 0; index < rows.size(); ++index)
            {
                // Compares the written text, not the raw value.
                Object temp = getRow(index).getText(0);
                if (temp != null && temp.equals(label))
                    return index;
            }
            return -1;
        }

        public int getPointCount()
        {
            return this.rows.size();
        }

        /**
         * Sorts rows in place by the date in column 0. Collections.sort is stable, so rows with
         * equal dates keep their order. Every x value must unbox to an EvsavoDateTime.
         */
        public void sortByDate()
        {
            class RowDateComparator implements Comparator
            {
                @Override
                public int compare(Object obj0, Object obj1)
                {
                    // Null rows compare as equal. Values are unboxed and compared as
                    // EvsavoDateTime, so a non-date x throws a ClassCastException.
                    if (obj0 == null || obj1 == null)
                        return 0;

                    DataRow row0 = (DataRow) obj0;
                    DataRow row1 = (DataRow) obj1;
                    return ((EvsavoDateTime) EvsavoWrapper.unbox(row0.getValue(0))).compareTo(EvsavoWrapper.unbox(row1.getValue(0)));
                }
            }

            // The comparator is built for each call.
            Collections.sort(rows, new RowDateComparator());
        }

        /**
         * Looks only at the first row: an up value there turns error bars on for the whole series,
         * and an empty series has none.
         */
        public boolean hasErrorBars()
        {
            return rows.size() > 0 && ((DataRow) rows.get(0)).getErrUp() != null;
        }

        /**
         * One value per row; rows without an up value stay 0.0.
         */
        public double[] getErrUps()
        {
            double[] errUps = new double[rows.size()];
            for (int i = 0; i < rows.size(); ++i)
            {
                // A null error value is skipped, leaving the default 0.0.
                if (((DataRow) rows.get(i)).getErrUp() != null)
                    errUps[i] = ((DataRow) rows.get(i)).getErrUp();
            }
            return errUps;
        }

        public double[] getErrDowns()
        {
            double[] errDowns = new double[rows.size()];
            for (int i = 0; i < rows.size(); ++i)
            {
                if (((DataRow) rows.get(i)).getErrDown() != null)
                    errDowns[i] = ((DataRow) rows.get(i)).getErrDown();
            }
            return errDowns;
        }

    }

    //endregion

    //region Nested Type: DataRow
    public static class DataRow
    {
        /**
         * Text written to the chart, one per cell; null becomes "#N/A". Read directly by
         * buildInternal.
         */
        String[] texts;
        /**
         * Raw cell objects used for alignment and date sorting.
         */
        private Object[] values;
        /**
         * Optional error values; null when the point had none.
         */
        private Double errUp;
        private Double errDown;

        private DataRow(int columnCount)
        {
            texts = new String[columnCount];
            values = new Object[columnCount];
        }

        /**
         * The index must be below the row's column count.
         */
        public void setCell(int index, String stringVal, Object actualVal)
        {
            texts[index] = stringVal;
            values[index] = actualVal;
        }

        public void setErrorValues(Double errUpValue, Double errDownValue)
        {
            errUp = errUpValue;
            errDown = errDownValue;
        }

        public String getText(int index)
        {
            return texts[index];
        }

        public Object getValue(int index)
        {
            return values[index];
        }

        /**
         * The width is the length of the texts array fixed at construction.
         */
        public int getColumnCount()
        {
            return texts.length;
        }

        public Double getErrUp()
        {
            return errUp;
        }

        public Double getErrDown()
        {
            return errDown;
        }

    }

    //endregion

    //region Nested Type: ChartInfo
    private static class ChartInfo
    {
        /**
         * The chart element this graph writes into, reused or new.
         */
        private XmlElement2 chartElement;
        /**
         * Formatting taken from the template series of a reused chart, in template order.
         */
        private List<SeriesInfo> seriesInfos;
        /**
         * Number of series written so far into this chart; it picks the next template formatting.
         */
        private int seriesIndex;

        /**
         * Starts with no element and no recorded series.
         */
        private ChartInfo(XmlElement2 elementChart)
        {
            chartElement = elementChart;
            seriesInfos = new ArrayList<SeriesInfo>();
        }
    }

    //endregion

    //region Nested Type: SeriesInfo
    // Container class for describing a series.
    private static class SeriesInfo
    {
        /**
         * Each field refers to a node detached with its template series, and is reattached to a
         * new series by buildInternal.
         */
        public XmlElement2 spPr = null;
        public XmlElement2 marker;
        public XmlElement2 invertIfNegative;
        public XmlNodeList dataPoints = null;
        public XmlElement2 dataLabels;
        public XmlElement2 smooth = null;
        public XmlElement2 extLst = null;

        /**
         * Every field starts null until extractSeriesInfo fills it.
         */
        private SeriesInfo()
        {
            smooth = null;
            dataLabels = null;
            invertIfNegative = null;
            marker = null;
            spPr = null;
        }
    }

    //endregion

    private static class ChartTypeMapping
    {
        /**
         * Chart element local name, e.g. "barChart".
         */
        private String chartmlElement;
        /**
         * Name of the child that carries the subtype, e.g. "grouping"; null means the subtype is
         * neither compared nor written.
         */
        private String chartmlSubtypeElement;
        /**
         * Maps a tag subtype to the value of that child; the map object may be shared by several
         * mappings.
         */
        private Map subtypeMap;

        /**
         * Stores the map object passed in, so keys added to it later are visible through this
         * mapping.
         */
        private ChartTypeMapping(String chartmlElement, String chartmlSubtypeElement,
                                 Map chartTagToChartmlSubtypeMap)
        {
            this.chartmlElement = chartmlElement;
            this.chartmlSubtypeElement = chartmlSubtypeElement;
            subtypeMap = chartTagToChartmlSubtypeMap;
        }

        public String getChartmlElement()
        {
            return chartmlElement;
        }

        public String getChartmlSubtypeElement()
        {
            return chartmlSubtypeElement;
        }

        public Map getSubtypeMap()
        {
            return subtypeMap;
        }
    }

}
