/*
 * Holds the chart-type lookup tables and the mutable holders for series data. The static block
 * fills a map of XML prefixes, then calls initTables. initTables builds five maps: per-element
 * chart flags, short names to element names, Excel-style type constants to element names, and the
 * two directions between "family:variant" tag strings and those constants. toExcelChartType and
 * toTagChartType are lookups over the last two maps and return null for unknown keys. SeriesGroup
 * keeps SeriesData entries sorted by their order field, and SeriesData answers its has* queries
 * from the nullable high and low values of each DataPoint.
 */
package net.evsavo.chart.chartml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartTypeMaps {
    /**
     * Maps each XML prefix to its namespace URI. It is public and mutable, and the static block
     * puts in exactly four entries before any other use of the class.
     */
    public static HashMap<String, String> namespaces = new HashMap<>();
    /**
     * Keyed by chart element name such as "barChart"; get returns null for any name not put in by
     * initTables.
     */
    static HashMap<String, ChartTypeInfo> chartTypeInfos;
    /**
     * Values are keys of chartTypeInfos, so a short name resolves in two steps: "column" gives
     * "barChart", which gives an info with data nodes "cat" and "val".
     */
    static HashMap<String, String> chartTypeByName;
    /**
     * Many-to-one: several constants share one element name, so this map cannot be inverted to
     * recover the exact constant.
     */
    static HashMap<String, String> excelTypeToChartType;
    /**
     * Private and read only through toTagChartType; its keys are the same constants that
     * excelTypeToChartType uses.
     */
    private static Map<String, String> excelTypeToTagType;
    /**
     * Private and read only through toExcelChartType; each key has the form "family:variant".
     */
    private static Map<String, String> tagTypeToExcelType;

    static {
        // initTables does not read this map, so these puts and that call can run in either order.
        namespaces.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        namespaces.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
        namespaces.put("c16r2", "http://schemas.microsoft.com/office/drawing/2015/06/chart");
        namespaces.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

        // Runs once at class load, so every map is non-null before any static method or field here
        // can be reached from outside.
        initTables();
    }

    /**
     * Plain map lookup, for example "column:cone-stacked" gives "xlConeColStacked"; an unknown key
     * or null gives null rather than an exception.
     */
    public static String toExcelChartType(String tagChartType) {
        return tagTypeToExcelType.get(tagChartType);
    }

    /**
     * Reverse of toExcelChartType, for example "xlStockVOHLC" gives "stock:ohlcv"; an unknown
     * constant gives null.
     */
    public static String toTagChartType(String excelChartType) {
        return excelTypeToTagType.get(excelChartType);
    }

    /**
     * Per-element flags and data node names. The constructor is private, so only initTables
     * creates instances, one per element name.
     */
    public static final class ChartTypeInfo {
        /**
         * True only for bubbleChart and scatterChart, the two entries whose data nodes start with
         * "xVal".
         */
        private final boolean sortX;
        /**
         * False only for doughnutChart, ofPieChart, pieChart and pie3DChart; every other entry has
         * it true.
         */
        private final boolean hasAxis;
        /**
         * True only for the five 3D entries: area3DChart, bar3DChart, line3DChart, pie3DChart and
         * surface3DChart.
         */
        private final boolean singleAxis;
        /**
         * Child node names per series: "cat","val" for most types, "xVal","yVal" for scatter, and
         * a third "bubbleSize" for bubble.
         */
        private final String[] dataNodes;

        private ChartTypeInfo(boolean sortX, boolean hasAxis, boolean singleAxis, String[] dataNodes) {
            this.sortX = sortX;
            this.hasAxis = hasAxis;
            this.singleAxis = singleAxis;
            this.dataNodes = dataNodes;
        }

        /**
         * Returns the stored array itself, which is shared by every caller of this entry, so
         * callers must not write into it.
         */
        public String[] getDataNodes() {
            return dataNodes;
        }

        public boolean getSortX() {
            return sortX;
        }

        public boolean getHasAxis() {
            return hasAxis;
        }

        public boolean getSingleAxis() {
            return singleAxis;
        }

    }

    /**
     * Public mutable holder; series and seriesOrder start empty and change only through addSeries,
     * while the other fields are set directly by callers.
     */
    public static class SeriesGroup {
        public String name;
        /**
         * Kept sorted by ascending SeriesData.order, with equal orders in the order they were
         * added.
         */
        public List<SeriesData> series = new ArrayList<>();
        /**
         * Entry i is the current position in series of the i-th series added; entries are
         * rewritten as later inserts shift positions.
         */
        public List<Integer> seriesOrder = new ArrayList<>();
        public boolean hasLegend;
        public boolean hasTitle;
        public net.evsavo.chart.datasource.ColumnMetaData[] dataSources;
        public List<Object> categories;
        public String formula;

        // Inserts the series sorted by order and records its position, shifting the positions of later series.
        public void addSeries(SeriesData ser) {
            // Example: add A(order 2), giving series [A] and seriesOrder [0]; add B(order 1),
            // which goes to index 0, giving [B,A] and [1,0]; add C(order 2), which goes to index
            // 2, giving [B,A,C] and [1,0,2].
            int order = ser.order;
            int index = 0;
            // Using <= skips past every existing entry with an equal order, so a new series lands
            // after its equals; a series left at order -1 lands before all with order 0 or more.
            while (index < series.size() && series.get(index).order <= order)
                index++;
            // List insert shifts every later element one place to the right, which the loop below
            // mirrors in seriesOrder.
            series.add(index, ser);
            seriesOrder.add(index);
            // The bound leaves out the entry just appended, which already holds the right index
            // and must not be bumped; only older entries at or past the insert point move by one.
            for (int ind = 0; ind < seriesOrder.size() - 1; ind++) {
                if (seriesOrder.get(ind) >= index)
                    seriesOrder.set(ind, seriesOrder.get(ind) + 1);
            }
        }

        /**
         * Returns the getType value of the first column whose name equals "X" exactly,
         * case-sensitive, not the column's position. A null dataSources throws
         * NullPointerException from the loop.
         */
        public int getXIndex() {
            for (net.evsavo.chart.datasource.ColumnMetaData column : dataSources) {
                if ("X".equals(column.getName()))
                    return column.getType();
            }

            // Reached when no column is named "X", including an empty array.
            return -1;
        }
    }

    /**
     * One series within a SeriesGroup; points must be set before any has* method is called, or the
     * loop throws NullPointerException.
     */
    public static class SeriesData {
        public String name;
        public int seriesIndex;
        public List<DataPoint> points;
        /**
         * The -1 default makes addSeries place this series ahead of any series with a non-negative
         * order.
         */
        public int order = -1;

        /**
         * True as soon as one non-null point has either bound set; null points are skipped, and an
         * empty list gives false.
         */
        public boolean hasData() {
            for (DataPoint point : points) {
                if (point != null && point.hasRange())
                    return true;
            }

            return false;
        }

        /**
         * Tests only rangeHigh of each non-null point; an empty list or all-null points give
         * false.
         */
        public boolean hasValues() {
            for (DataPoint point : points) {
                if (point != null && point.hasHighRange())
                    return true;
            }

            return false;
        }

        /**
         * Tests only rangeLow of each non-null point; an empty list or all-null points give false.
         */
        public boolean hasLabels() {
            for (DataPoint point : points) {
                if (point != null && point.hasLowRange())
                    return true;
            }

            return false;
        }
    }

    /**
     * The bounds are boxed so that null can mean absent, which is what every has* test checks.
     */
    public static class DataPoint {
        public List<Object> data;
        public Double rangeHigh;
        public Double rangeLow;

        /**
         * Stores the given list reference as is, with no copy made.
         */
        public DataPoint(List<Object> data, Double rangeHigh, Double rangeLow) {
            this.data = data;
            this.rangeHigh = rangeHigh;
            this.rangeLow = rangeLow;
        }

        public boolean hasRange() {
            // True when either bound is set: (null, 3.0) gives true, and (null, null) gives false.
            return (rangeHigh != null || rangeLow != null);
        }

        public boolean hasHighRange() {
            return (rangeHigh != null);
        }

        public boolean hasLowRange() {
            return (rangeLow != null);
        }
    }

    /**
     * Assigns fresh maps to every table field except namespaces, so calling it again rebuilds the
     * tables rather than adding to them.
     */
    static void initTables() {
        chartTypeInfos = new HashMap<>();
        // Constructor arguments in order are sortX, hasAxis, singleAxis and dataNodes.
        chartTypeInfos.put("areaChart", new ChartTypeInfo(
                false, true, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("area3DChart", new ChartTypeInfo(
                false, true, true, new String[]{"cat", "val"}));
        chartTypeInfos.put("barChart", new ChartTypeInfo(
                false, true, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("bar3DChart", new ChartTypeInfo(
                false, true, true, new String[]{"cat", "val"}));
        chartTypeInfos.put("bubbleChart", new ChartTypeInfo(
                true, true, false, new String[]{"xVal", "yVal", "bubbleSize"}));
        chartTypeInfos.put("doughnutChart", new ChartTypeInfo(
                false, false, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("lineChart", new ChartTypeInfo(
                false, true, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("line3DChart", new ChartTypeInfo(
                false, true, true, new String[]{"cat", "val"}));
        // No value in chartTypeByName or excelTypeToChartType names this element, so it is reached
        // only by its element name.
        chartTypeInfos.put("ofPieChart", new ChartTypeInfo(
                false, false, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("pieChart", new ChartTypeInfo(
                false, false, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("pie3DChart", new ChartTypeInfo(
                false, false, true, new String[]{"cat", "val"}));
        chartTypeInfos.put("radarChart", new ChartTypeInfo(
                false, true, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("scatterChart", new ChartTypeInfo(
                true, true, false, new String[]{"xVal", "yVal"}));
        chartTypeInfos.put("stockChart", new ChartTypeInfo(
                false, true, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("surfaceChart", new ChartTypeInfo(
                false, true, false, new String[]{"cat", "val"}));
        chartTypeInfos.put("surface3DChart", new ChartTypeInfo(
                false, true, true, new String[]{"cat", "val"}));

        // This maps short chart names to element names. Both "bar" and "column" resolve to
        // barChart, and "xy" resolves to scatterChart.
        chartTypeByName = new HashMap<>();
        chartTypeByName.put("area", "areaChart");
        chartTypeByName.put("bar", "barChart");
        chartTypeByName.put("bubble", "bubbleChart");
        chartTypeByName.put("column", "barChart");
        chartTypeByName.put("doughnut", "doughnutChart");
        chartTypeByName.put("line", "lineChart");
        chartTypeByName.put("pie", "pieChart");
        chartTypeByName.put("radar", "radarChart");
        chartTypeByName.put("scatter", "scatterChart");
        chartTypeByName.put("stock", "stockChart");
        chartTypeByName.put("surface", "surfaceChart");
        chartTypeByName.put("xy", "scatterChart");

        // The "3D" constants for area, bar, column, line and pie map to the matching 3D element,
        // while the cylinder, cone and pyramid ones stay on the flat barChart.
        excelTypeToChartType = new HashMap<>();
        excelTypeToChartType.put("xlArea", "areaChart");
        excelTypeToChartType.put("xlAreaStacked", "areaChart");
        excelTypeToChartType.put("xlAreaStacked100", "areaChart");
        excelTypeToChartType.put("xl3DArea", "area3DChart");
        excelTypeToChartType.put("xl3DAreaStacked", "area3DChart");
        excelTypeToChartType.put("xl3DAreaStacked100", "area3DChart");

        excelTypeToChartType.put("xlBarClustered", "barChart");
        excelTypeToChartType.put("xlBarStacked", "barChart");
        excelTypeToChartType.put("xlBarStacked100", "barChart");
        excelTypeToChartType.put("xl3DBarClustered", "bar3DChart");
        excelTypeToChartType.put("xl3DBarStacked", "bar3DChart");
        excelTypeToChartType.put("xl3DBarStacked100", "bar3DChart");
        excelTypeToChartType.put("xlCylinderBarClustered", "barChart");
        excelTypeToChartType.put("xlCylinderBarStacked", "barChart");
        excelTypeToChartType.put("xlCylinderBarStacked100", "barChart");
        excelTypeToChartType.put("xlConeBarClustered", "barChart");
        excelTypeToChartType.put("xlConeBarStacked", "barChart");
        excelTypeToChartType.put("xlConeBarStacked100", "barChart");
        excelTypeToChartType.put("xlPyramidBarClustered", "barChart");
        excelTypeToChartType.put("xlPyramidBarStacked", "barChart");
        excelTypeToChartType.put("xlPyramidBarStacked100", "barChart");

        excelTypeToChartType.put("xlBubble", "bubbleChart");
        excelTypeToChartType.put("xlBubble3DEffect", "bubbleChart");

        // Column constants resolve to the same elements as bar ones, matching the "column" to
        // "barChart" short-name entry.
        excelTypeToChartType.put("xlColumnClustered", "barChart");
        excelTypeToChartType.put("xlColumnStacked", "barChart");
        excelTypeToChartType.put("xlColumnStacked100", "barChart");
        excelTypeToChartType.put("xl3DColumnClustered", "bar3DChart");
        excelTypeToChartType.put("xl3DColumnStacked", "bar3DChart");
        excelTypeToChartType.put("xl3DColumnStacked100", "bar3DChart");
        excelTypeToChartType.put("xlCylinderColClustered", "barChart");
        excelTypeToChartType.put("xlCylinderColStacked", "barChart");
        excelTypeToChartType.put("xlCylinderColStacked100", "barChart");
        excelTypeToChartType.put("xlConeColClustered", "barChart");
        excelTypeToChartType.put("xlConeColStacked", "barChart");
        excelTypeToChartType.put("xlConeColStacked100", "barChart");
        excelTypeToChartType.put("xlPyramidColClustered", "barChart");
        excelTypeToChartType.put("xlPyramidColStacked", "barChart");
        excelTypeToChartType.put("xlPyramidColStacked100", "barChart");

        excelTypeToChartType.put("xlDoughnut", "doughnutChart");
        excelTypeToChartType.put("xlDoughnutExploded", "doughnutChart");

        excelTypeToChartType.put("xlLine", "lineChart");
        excelTypeToChartType.put("xlLineStacked", "lineChart");
        excelTypeToChartType.put("xlLineStacked100", "lineChart");
        excelTypeToChartType.put("xlLineMarkers", "lineChart");
        excelTypeToChartType.put("xlLineMarkersStacked", "lineChart");
        excelTypeToChartType.put("xlLineMarkersStacked100", "lineChart");
        excelTypeToChartType.put("xl3DLine", "line3DChart");

        excelTypeToChartType.put("xlPie", "pieChart");
        excelTypeToChartType.put("xlPieExploded", "pieChart");
        excelTypeToChartType.put("xlBarOfPie", "pieChart");
        excelTypeToChartType.put("xlPieOfPie", "pieChart");
        excelTypeToChartType.put("xl3DPie", "pie3DChart");
        excelTypeToChartType.put("xl3DPieExploded", "pie3DChart");

        excelTypeToChartType.put("xlRadar", "radarChart");
        excelTypeToChartType.put("xlRadarFilled", "radarChart");
        excelTypeToChartType.put("xlRadarMarkers", "radarChart");

        // All four stock variants collapse to stockChart, so the variant survives only in the
        // tag-type maps.
        excelTypeToChartType.put("xlStockHLC", "stockChart");
        excelTypeToChartType.put("xlStockOHLC", "stockChart");
        excelTypeToChartType.put("xlStockVHLC", "stockChart");
        excelTypeToChartType.put("xlStockVOHLC", "stockChart");

        // The two constants without "TopView" go to surface3DChart, and the two with it go to
        // surfaceChart.
        excelTypeToChartType.put("xlSurface", "surface3DChart");
        excelTypeToChartType.put("xlSurfaceTopView", "surfaceChart");
        excelTypeToChartType.put("xlSurfaceTopViewWireframe", "surfaceChart");
        excelTypeToChartType.put("xlSurfaceWireframe", "surface3DChart");

        excelTypeToChartType.put("xlXYScatter", "scatterChart");
        excelTypeToChartType.put("xlXYScatterLines", "scatterChart");
        excelTypeToChartType.put("xlXYScatterLinesNoMarkers", "scatterChart");
        excelTypeToChartType.put("xlXYScatterSmooth", "scatterChart");
        excelTypeToChartType.put("xlXYScatterSmoothNoMarkers", "scatterChart");

        // Each part before the colon is also a key of chartTypeByName, for example "xy" in
        // "xy:smooth".
        tagTypeToExcelType = new HashMap<>();
        tagTypeToExcelType.put("area:standard", "xlArea");
        tagTypeToExcelType.put("area:stacked", "xlAreaStacked");
        tagTypeToExcelType.put("area:100-stacked", "xlAreaStacked100");
        tagTypeToExcelType.put("area:3d-standard", "xl3DArea");
        tagTypeToExcelType.put("area:3d-stacked", "xl3DAreaStacked");
        tagTypeToExcelType.put("area:3d-100-stacked", "xl3DAreaStacked100");

        tagTypeToExcelType.put("bar:clustered", "xlBarClustered");
        tagTypeToExcelType.put("bar:stacked", "xlBarStacked");
        tagTypeToExcelType.put("bar:100-stacked", "xlBarStacked100");
        tagTypeToExcelType.put("bar:3d-clustered", "xl3DBarClustered");
        tagTypeToExcelType.put("bar:3d-stacked", "xl3DBarStacked");
        tagTypeToExcelType.put("bar:3d-100-stacked", "xl3DBarStacked100");
        tagTypeToExcelType.put("bar:cylinder-clustered", "xlCylinderBarClustered");
        tagTypeToExcelType.put("bar:cylinder-stacked", "xlCylinderBarStacked");
        tagTypeToExcelType.put("bar:cylinder-100-stacked", "xlCylinderBarStacked100");
        tagTypeToExcelType.put("bar:cone-clustered", "xlConeBarClustered");
        tagTypeToExcelType.put("bar:cone-stacked", "xlConeBarStacked");
        tagTypeToExcelType.put("bar:cone-100-stacked", "xlConeBarStacked100");
        tagTypeToExcelType.put("bar:pyramid-clustered", "xlPyramidBarClustered");
        tagTypeToExcelType.put("bar:pyramid-stacked", "xlPyramidBarStacked");
        tagTypeToExcelType.put("bar:pyramid-100-stacked", "xlPyramidBarStacked100");

        tagTypeToExcelType.put("bubble:standard", "xlBubble");
        tagTypeToExcelType.put("bubble:3d-standard", "xlBubble3DEffect");

        tagTypeToExcelType.put("column:clustered", "xlColumnClustered");
        tagTypeToExcelType.put("column:stacked", "xlColumnStacked");
        tagTypeToExcelType.put("column:100-stacked", "xlColumnStacked100");
        tagTypeToExcelType.put("column:3d-clustered", "xl3DColumnClustered");
        tagTypeToExcelType.put("column:3d-stacked", "xl3DColumnStacked");
        tagTypeToExcelType.put("column:3d-100-stacked", "xl3DColumnStacked100");
        tagTypeToExcelType.put("column:cylinder-clustered", "xlCylinderColClustered");
        tagTypeToExcelType.put("column:cylinder-stacked", "xlCylinderColStacked");
        tagTypeToExcelType.put("column:cylinder-100-stacked", "xlCylinderColStacked100");
        tagTypeToExcelType.put("column:cone-clustered", "xlConeColClustered");
        tagTypeToExcelType.put("column:cone-stacked", "xlConeColStacked");
        tagTypeToExcelType.put("column:cone-100-stacked", "xlConeColStacked100");
        tagTypeToExcelType.put("column:pyramid-clustered", "xlPyramidColClustered");
        tagTypeToExcelType.put("column:pyramid-stacked", "xlPyramidColStacked");
        tagTypeToExcelType.put("column:pyramid-100-stacked", "xlPyramidColStacked100");

        tagTypeToExcelType.put("doughnut:standard", "xlDoughnut");
        tagTypeToExcelType.put("doughnut:exploded", "xlDoughnutExploded");

        tagTypeToExcelType.put("line:standard", "xlLine");
        tagTypeToExcelType.put("line:stacked", "xlLineStacked");
        tagTypeToExcelType.put("line:100-stacked", "xlLineStacked100");
        tagTypeToExcelType.put("line:line-markers", "xlLineMarkers");
        tagTypeToExcelType.put("line:stacked-markers", "xlLineMarkersStacked");
        tagTypeToExcelType.put("line:100-stacked-markers", "xlLineMarkersStacked100");
        tagTypeToExcelType.put("line:3d-standard", "xl3DLine");

        tagTypeToExcelType.put("pie:standard", "xlPie");
        tagTypeToExcelType.put("pie:exploded", "xlPieExploded");
        tagTypeToExcelType.put("pie:pie-pie", "xlPieOfPie");
        tagTypeToExcelType.put("pie:bar", "xlBarOfPie");
        tagTypeToExcelType.put("pie:3d-standard", "xl3DPie");
        tagTypeToExcelType.put("pie:3d-exploded", "xl3DPieExploded");

        tagTypeToExcelType.put("radar:standard", "xlRadar");
        tagTypeToExcelType.put("radar:filled", "xlRadarFilled");
        tagTypeToExcelType.put("radar:markers", "xlRadarMarkers");

        tagTypeToExcelType.put("stock:hlc", "xlStockHLC");
        tagTypeToExcelType.put("stock:ohlc", "xlStockOHLC");
        // The tag puts volume last ("hlcv"), while the constant puts it first ("VHLC").
        tagTypeToExcelType.put("stock:hlcv", "xlStockVHLC");
        tagTypeToExcelType.put("stock:ohlcv", "xlStockVOHLC");

        tagTypeToExcelType.put("surface:standard", "xlSurface");
        tagTypeToExcelType.put("surface:contour", "xlSurfaceTopView");
        tagTypeToExcelType.put("surface:wireframe-standard", "xlSurfaceWireframe");
        tagTypeToExcelType.put("surface:wireframe-contour", "xlSurfaceTopViewWireframe");

        // In these tags "straight" selects the Lines constants and "smooth" the Smooth ones; a
        // missing "markers" selects the NoMarkers form.
        tagTypeToExcelType.put("xy:markers", "xlXYScatter");
        tagTypeToExcelType.put("xy:markers-smooth", "xlXYScatterSmooth");
        tagTypeToExcelType.put("xy:smooth", "xlXYScatterSmoothNoMarkers");
        tagTypeToExcelType.put("xy:markers-straight", "xlXYScatterLines");
        tagTypeToExcelType.put("xy:straight", "xlXYScatterLinesNoMarkers");

        // Written as the mirror of tagTypeToExcelType, with the same constant set as
        // excelTypeToChartType. A variant added to only one direction makes the other lookup
        // return null.
        excelTypeToTagType = new HashMap<>();
        excelTypeToTagType.put("xlArea", "area:standard");
        excelTypeToTagType.put("xlAreaStacked", "area:stacked");
        excelTypeToTagType.put("xlAreaStacked100", "area:100-stacked");
        excelTypeToTagType.put("xl3DArea", "area:3d-standard");
        excelTypeToTagType.put("xl3DAreaStacked", "area:3d-stacked");
        excelTypeToTagType.put("xl3DAreaStacked100", "area:3d-100-stacked");

        excelTypeToTagType.put("xlBarClustered", "bar:clustered");
        excelTypeToTagType.put("xlBarStacked", "bar:stacked");
        excelTypeToTagType.put("xlBarStacked100", "bar:100-stacked");
        excelTypeToTagType.put("xl3DBarClustered", "bar:3d-clustered");
        excelTypeToTagType.put("xl3DBarStacked", "bar:3d-stacked");
        excelTypeToTagType.put("xl3DBarStacked100", "bar:3d-100-stacked");
        excelTypeToTagType.put("xlCylinderBarClustered", "bar:cylinder-clustered");
        excelTypeToTagType.put("xlCylinderBarStacked", "bar:cylinder-stacked");
        excelTypeToTagType.put("xlCylinderBarStacked100", "bar:cylinder-100-stacked");
        excelTypeToTagType.put("xlConeBarClustered", "bar:cone-clustered");
        excelTypeToTagType.put("xlConeBarStacked", "bar:cone-stacked");
        excelTypeToTagType.put("xlConeBarStacked100", "bar:cone-100-stacked");
        excelTypeToTagType.put("xlPyramidBarClustered", "bar:pyramid-clustered");
        excelTypeToTagType.put("xlPyramidBarStacked", "bar:pyramid-stacked");
        excelTypeToTagType.put("xlPyramidBarStacked100", "bar:pyramid-100-stacked");

        excelTypeToTagType.put("xlBubble", "bubble:standard");
        excelTypeToTagType.put("xlBubble3DEffect", "bubble:3d-standard");

        excelTypeToTagType.put("xlColumnClustered", "column:clustered");
        excelTypeToTagType.put("xlColumnStacked", "column:stacked");
        excelTypeToTagType.put("xlColumnStacked100", "column:100-stacked");
        excelTypeToTagType.put("xl3DColumnClustered", "column:3d-clustered");
        excelTypeToTagType.put("xl3DColumnStacked", "column:3d-stacked");
        excelTypeToTagType.put("xl3DColumnStacked100", "column:3d-100-stacked");
        excelTypeToTagType.put("xlCylinderColClustered", "column:cylinder-clustered");
        excelTypeToTagType.put("xlCylinderColStacked", "column:cylinder-stacked");
        excelTypeToTagType.put("xlCylinderColStacked100", "column:cylinder-100-stacked");
        excelTypeToTagType.put("xlConeColClustered", "column:cone-clustered");
        excelTypeToTagType.put("xlConeColStacked", "column:cone-stacked");
        excelTypeToTagType.put("xlConeColStacked100", "column:cone-100-stacked");
        excelTypeToTagType.put("xlPyramidColClustered", "column:pyramid-clustered");
        excelTypeToTagType.put("xlPyramidColStacked", "column:pyramid-stacked");
        excelTypeToTagType.put("xlPyramidColStacked100", "column:pyramid-100-stacked");

        excelTypeToTagType.put("xlDoughnut", "doughnut:standard");
        excelTypeToTagType.put("xlDoughnutExploded", "doughnut:exploded");

        excelTypeToTagType.put("xlLine", "line:standard");
        excelTypeToTagType.put("xlLineStacked", "line:stacked");
        excelTypeToTagType.put("xlLineStacked100", "line:100-stacked");
        excelTypeToTagType.put("xlLineMarkers", "line:line-markers");
        excelTypeToTagType.put("xlLineMarkersStacked", "line:stacked-markers");
        excelTypeToTagType.put("xlLineMarkersStacked100", "line:100-stacked-markers");
        excelTypeToTagType.put("xl3DLine", "line:3d-standard");

        excelTypeToTagType.put("xlPie", "pie:standard");
        excelTypeToTagType.put("xlPieExploded", "pie:exploded");
        excelTypeToTagType.put("xlPieOfPie", "pie:pie-pie");
        excelTypeToTagType.put("xlBarOfPie", "pie:bar");
        excelTypeToTagType.put("xl3DPie", "pie:3d-standard");
        excelTypeToTagType.put("xl3DPieExploded", "pie:3d-exploded");

        excelTypeToTagType.put("xlRadar", "radar:standard");
        excelTypeToTagType.put("xlRadarFilled", "radar:filled");
        excelTypeToTagType.put("xlRadarMarkers", "radar:markers");

        excelTypeToTagType.put("xlStockHLC", "stock:hlc");
        excelTypeToTagType.put("xlStockOHLC", "stock:ohlc");
        excelTypeToTagType.put("xlStockVHLC", "stock:hlcv");
        excelTypeToTagType.put("xlStockVOHLC", "stock:ohlcv");

        excelTypeToTagType.put("xlSurface", "surface:standard");
        excelTypeToTagType.put("xlSurfaceTopView", "surface:contour");
        excelTypeToTagType.put("xlSurfaceTopViewWireframe", "surface:wireframe-contour");
        excelTypeToTagType.put("xlSurfaceWireframe", "surface:wireframe-standard");

        excelTypeToTagType.put("xlXYScatter", "xy:markers");
        excelTypeToTagType.put("xlXYScatterLines", "xy:markers-straight");
        excelTypeToTagType.put("xlXYScatterLinesNoMarkers", "xy:straight");
        excelTypeToTagType.put("xlXYScatterSmooth", "xy:markers-smooth");
        excelTypeToTagType.put("xlXYScatterSmoothNoMarkers", "xy:smooth");
    }
}
