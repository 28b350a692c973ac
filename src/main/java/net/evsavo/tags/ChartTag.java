package net.evsavo.tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The &lt;wr:chart&gt; tag: graph the data specified.
 */
public class ChartTag extends BaseTag {

    public static final String PROP_STYLE = "style";
    public static final String ROW_VAR = "series";
    public static final String COLUMN_VAR = "data";
    public static final String PROP_SERIES_PER_GRAPH = "series-per-graph";
    public static final String PROP_LABEL_AXIS = "label-axis{0}";
    public static final String PROP_GRAPH_TYPE = "graph{0}-type";
    public static final String PROP_GRAPH_AXIS = "graph{0}-axis";
    public static final String PROP_GRAPH_XAXIS = "graph{0}-xaxis";
    public static final String PROP_GRAPH_SELECT = "graph{0}-select";
    public static final String PROP_GRAPH_SERIES_SELECT = "graph{0}-series-select";
    public static final String PROP_GRAPH_SERIES_FORMAT = "graph{0}-series-format";
    public static final String PROP_GRAPH_ROWS_SELECT = "graph{0}-rows-select";
    public static final String PROP_GRAPH_COORD_SELECT = "graph{0}-data{1}-select";
    public static final String PROP_GRAPH_COORD_TYPE = "graph{0}-data{1}-type";
    public static final String PROP_GRAPH_COORD_FORMAT = "graph{0}-data{1}-format";
    public static final String PROP_GRAPH_COORD_DATE = "graph{0}-data{1}-date";
    public static final String PROP_GRAPH_COORD_ERRUP = "graph{0}-data{1}-errup";
    public static final String PROP_GRAPH_COORD_ERRDOWN = "graph{0}-data{1}-errdown";

    public static final String V4PROP_TYPE = "type";
    public static final String V4PROP_ORIENT = "orientation";
    public static final String V4ORIENT_HORZ = "horizontal";
    public static final String V4ORIENT_VERT = "vertical";

    public static final String TYPE_CHART_DEFAULT = "column:clustered";
    public static final String TYPE_CHART_COLUMN = "column";
    public static final String TYPE_CHART_LINE = "line";
    public static final String TYPE_CHART_PIE = "pie";
    public static final String TYPE_CHART_BAR = "bar";
    public static final String TYPE_CHART_AREA = "area";
    public static final String TYPE_CHART_XY = "xy";
    public static final String TYPE_CHART_SCATTER = "scatter";  // alias for xy
    public static final String TYPE_CHART_STOCK = "stock";
    public static final String TYPE_CHART_SURFACE = "surface";
    public static final String TYPE_CHART_DOUGHNUT = "doughnut";
    public static final String TYPE_CHART_BUBBLE = "bubble";
    public static final String TYPE_CHART_RADAR = "radar";

    public static final String SUBTYPE_AREA_STANDARD = "standard";
    public static final String SUBTYPE_AREA_STACKED = "stacked";
    public static final String SUBTYPE_AREA_PCTSTACKED = "100-stacked";
    public static final String SUBTYPE_AREA_3D_STANDARD = "3d-standard";
    public static final String SUBTYPE_AREA_3D_STACKED = "3d-stacked";
    public static final String SUBTYPE_AREA_3D_PCTSTACKED = "3d-100-stacked";

    public static final String SUBTYPE_BAR_STANDARD = "standard"; // Alternative to clustered.
    public static final String SUBTYPE_BAR_CLUSTERED = "clustered";
    public static final String SUBTYPE_BAR_STACKED = "stacked";
    public static final String SUBTYPE_BAR_PCTSTACKED = "100-stacked";
    public static final String SUBTYPE_BAR_3D_CLUSTERED = "3d-clustered";
    public static final String SUBTYPE_BAR_3D_STACKED = "3d-stacked";
    public static final String SUBTYPE_BAR_3D_PCTSTACKED = "3d-100-stacked";
    public static final String SUBTYPE_BAR_CYLINDER_CLUSTERED = "cylinder-clustered";
    public static final String SUBTYPE_BAR_CYLINDER_STACKED = "cylinder-stacked";
    public static final String SUBTYPE_BAR_CYLINDER_PCTSTACKED = "cylinder-100-stacked";
    public static final String SUBTYPE_BAR_CONE_CLUSTERED = "cone-clustered";
    public static final String SUBTYPE_BAR_CONE_STACKED = "cone-stacked";
    public static final String SUBTYPE_BAR_CONE_PCTSTACKED = "cone-100-stacked";
    public static final String SUBTYPE_BAR_PYRAMID_CLUSTERED = "pyramid-clustered";
    public static final String SUBTYPE_BAR_PYRAMID_STACKED = "pyramid-stacked";
    public static final String SUBTYPE_BAR_PYRAMID_PCTSTACKED = "pyramid-100-stacked";

    public static final String SUBTYPE_BUBBLE_STANDARD = "standard";
    public static final String SUBTYPE_BUBBLE_3D_STANDARD = "3d-standard";

    public static final String SUBTYPE_COLUMN_STANDARD = "standard"; // Alternative to clustered.
    public static final String SUBTYPE_COLUMN_CLUSTERED = "clustered";
    public static final String SUBTYPE_COLUMN_STACKED = "stacked";
    public static final String SUBTYPE_COLUMN_PCTSTACKED = "100-stacked";
    public static final String SUBTYPE_COLUMN_3D_CLUSTERED = "3d-clustered";
    public static final String SUBTYPE_COLUMN_3D_STACKED = "3d-stacked";
    public static final String SUBTYPE_COLUMN_3D_PCTSTACKED = "3d-100-stacked";
    public static final String SUBTYPE_COLUMN_CYLINDER_CLUSTERED = "cylinder-clustered";
    public static final String SUBTYPE_COLUMN_CYLINDER_STACKED = "cylinder-stacked";
    public static final String SUBTYPE_COLUMN_CYLINDER_PCTSTACKED = "cylinder-100-stacked";
    public static final String SUBTYPE_COLUMN_CONE_CLUSTERED = "cone-clustered";
    public static final String SUBTYPE_COLUMN_CONE_STACKED = "cone-stacked";
    public static final String SUBTYPE_COLUMN_CONE_PCTSTACKED = "cone-100-stacked";
    public static final String SUBTYPE_COLUMN_PYRAMID_CLUSTERED = "pyramid-clustered";
    public static final String SUBTYPE_COLUMN_PYRAMID_STACKED = "pyramid-stacked";
    public static final String SUBTYPE_COLUMN_PYRAMID_PCTSTACKED = "pyramid-100-stacked";

    public static final String SUBTYPE_DOUGHNUT_STANDARD = "standard";
    public static final String SUBTYPE_DOUGHNUT_EXPLODED = "exploded";

    public static final String SUBTYPE_LINE_STANDARD = "standard";
    public static final String SUBTYPE_LINE_STACKED = "stacked";
    public static final String SUBTYPE_LINE_PCTSTACKED = "100-stacked";
    public static final String SUBTYPE_LINE_MARKERS = "line-markers";
    public static final String SUBTYPE_LINE_STACKED_MARKERS = "stacked-markers";
    public static final String SUBTYPE_LINE_PCTSTACKED_MARKERS = "100-stacked-markers";
    public static final String SUBTYPE_LINE_3D_STANDARD = "3d-standard";

    public static final String SUBTYPE_PIE_STANDARD = "standard";
    public static final String SUBTYPE_PIE_EXPLODED = "exploded";
    public static final String SUBTYPE_PIE_PIE = "pie-pie";
    public static final String SUBTYPE_PIE_BAR = "bar";
    public static final String SUBTYPE_PIE_3D_STANDARD = "3d-standard";
    public static final String SUBTYPE_PIE_3D_EXPLODED = "3d-exploded";

    public static final String SUBTYPE_RADAR_STANDARD = "standard";
    public static final String SUBTYPE_RADAR_MARKERS = "markers";
    public static final String SUBTYPE_RADAR_FILLED = "filled";

    public static final String SUBTYPE_STOCK_HLC = "hlc";  // Standard stock type.
    public static final String SUBTYPE_STOCK_OHLC = "ohlc";
    public static final String SUBTYPE_STOCK_HLCV = "hlcv"; // Adds volume to base type
    public static final String SUBTYPE_STOCK_OHLCV = "ohlcv"; // Adds volume to base type

    public static final String SUBTYPE_SURFACE_STANDARD = "standard";
    public static final String SUBTYPE_SURFACE_WIREFRAME_STANDARD = "wireframe-standard";
    public static final String SUBTYPE_SURFACE_CONTOUR = "contour";
    public static final String SUBTYPE_SURFACE_WIREFRAME_CONTOUR = "wireframe-contour";

    public static final String SUBTYPE_XY_MARKERS = "markers";  // Standard.
    public static final String SUBTYPE_XY_MARKERS_SMOOTH = "markers-smooth";
    public static final String SUBTYPE_XY_SMOOTH = "smooth";
    public static final String SUBTYPE_XY_MARKERS_STRAIGHT = "markers-straight";
    public static final String SUBTYPE_XY_STRAIGHT = "straight";

    // Maps full type names to subtype aliases - internal use only
    // Key = baseType + ":" + unaliasedSubtype. Value = aliasedSubtype.
    private static HashMap subtypeAliases = new HashMap();

    // Maps base type names to default subtypes - internal use only
    private static HashMap defaultSubtypes = new HashMap();

    // FULLTYPE values concatenate the defined base and subtype constants above with a ':' between them.
    // (Except for scatter types, which are not base types.)

    // Within the chart element, graphn-type refers to Excel-style subtypes
    // (e.g., line-markers), while programmatically we'll prefer to represent the
    // types as ChartTag "fulltypes." "Fulltypes" = "baseType:subtype."
    public static final String FULLTYPE_AREA_STANDARD    = TYPE_CHART_AREA + ":" + SUBTYPE_AREA_STANDARD;
    public static final String FULLTYPE_AREA_STACKED     = TYPE_CHART_AREA + ":" + SUBTYPE_AREA_STACKED;
    public static final String FULLTYPE_AREA_PCTSTACKED  = TYPE_CHART_AREA + ":" + SUBTYPE_AREA_PCTSTACKED;
    public static final String FULLTYPE_AREA_3D_STANDARD = TYPE_CHART_AREA + ":" + SUBTYPE_AREA_3D_STANDARD;
    public static final String FULLTYPE_AREA_3D_STACKED  = TYPE_CHART_AREA + ":" + SUBTYPE_AREA_3D_STACKED;
    public static final String FULLTYPE_AREA_3D_PCTSTACKED = TYPE_CHART_AREA + ":" + SUBTYPE_AREA_3D_PCTSTACKED;


    public static final String FULLTYPE_BAR_STANDARD   = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_STANDARD;
    // (NOTE: FULLTYPE_BAR_STANDARD is an analogue to FULLTYPE_COL_STANDARD.)
    public static final String FULLTYPE_BAR_CLUSTERED  = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_CLUSTERED;
    public static final String FULLTYPE_BAR_STACKED    = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_STACKED;
    public static final String FULLTYPE_BAR_PCTSTACKED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_PCTSTACKED;
    public static final String FULLTYPE_BAR_3D_CLUSTERED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_3D_CLUSTERED;
    public static final String FULLTYPE_BAR_3D_STACKED   = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_3D_STACKED;
    public static final String FULLTYPE_BAR_3D_PCTSTACKED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_3D_PCTSTACKED;
    public static final String FULLTYPE_BAR_CYL_CLUSTERED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_CYLINDER_CLUSTERED;
    public static final String FULLTYPE_BAR_CYL_STACKED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_CYLINDER_STACKED;
    public static final String FULLTYPE_BAR_CYL_PCTSTACKED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_CYLINDER_PCTSTACKED;
    public static final String FULLTYPE_BAR_CON_CLUSTERED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_CONE_CLUSTERED;
    public static final String FULLTYPE_BAR_CON_STACKED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_CONE_STACKED;
    public static final String FULLTYPE_BAR_CON_PCTSTACKED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_CONE_PCTSTACKED;
    public static final String FULLTYPE_BAR_PYR_CLUSTERED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_PYRAMID_CLUSTERED;
    public static final String FULLTYPE_BAR_PYR_STACKED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_PYRAMID_STACKED;
    public static final String FULLTYPE_BAR_PYR_PCTSTACKED = TYPE_CHART_BAR + ":" + SUBTYPE_BAR_PYRAMID_PCTSTACKED;

    public static final String FULLTYPE_BUBBLE_STANDARD = TYPE_CHART_BUBBLE + ":" + SUBTYPE_BUBBLE_STANDARD;
    public static final String FULLTYPE_BUBBLE_3D_STANDARD = TYPE_CHART_BUBBLE + ":" + SUBTYPE_BUBBLE_3D_STANDARD;

    public static final String FULLTYPE_COL_STANDARD   = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_STANDARD;
    // (NOTE: FULLTYPE_COL_STANDARD is an analogue to FULLTYPE_BAR_STANDARD.)
    public static final String FULLTYPE_COL_CLUSTERED  = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_CLUSTERED;
    public static final String FULLTYPE_COL_STACKED    = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_STACKED;
    public static final String FULLTYPE_COL_PCTSTACKED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_PCTSTACKED;
    public static final String FULLTYPE_COL_3D_CLUSTERED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_3D_CLUSTERED;
    public static final String FULLTYPE_COL_3D_STACKED   = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_3D_STACKED;
    public static final String FULLTYPE_COL_3D_PCTSTACKED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_3D_PCTSTACKED;
    public static final String FULLTYPE_COL_CYL_CLUSTERED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_CYLINDER_CLUSTERED;
    public static final String FULLTYPE_COL_CYL_STACKED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_CYLINDER_STACKED;
    public static final String FULLTYPE_COL_CYL_PCTSTACKED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_CYLINDER_PCTSTACKED;
    public static final String FULLTYPE_COL_CON_CLUSTERED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_CONE_CLUSTERED;
    public static final String FULLTYPE_COL_CON_STACKED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_CONE_STACKED;
    public static final String FULLTYPE_COL_CON_PCTSTACKED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_CONE_PCTSTACKED;
    public static final String FULLTYPE_COL_PYR_CLUSTERED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_PYRAMID_CLUSTERED;
    public static final String FULLTYPE_COL_PYR_STACKED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_PYRAMID_STACKED;
    public static final String FULLTYPE_COL_PYR_PCTSTACKED = TYPE_CHART_COLUMN + ":" + SUBTYPE_COLUMN_PYRAMID_PCTSTACKED;

    public static final String FULLTYPE_DOUGHNUT_STANDARD = TYPE_CHART_DOUGHNUT + ":" + SUBTYPE_DOUGHNUT_STANDARD;
    public static final String FULLTYPE_DOUGHNUT_EXPLODED = TYPE_CHART_DOUGHNUT + ":" + SUBTYPE_DOUGHNUT_EXPLODED;

    public static final String FULLTYPE_LINE_STANDARD = TYPE_CHART_LINE + ":" + SUBTYPE_LINE_STANDARD;
    public static final String FULLTYPE_LINE_STACKED = TYPE_CHART_LINE + ":" + SUBTYPE_LINE_STACKED;
    public static final String FULLTYPE_LINE_PCTSTACKED = TYPE_CHART_LINE + ":" + SUBTYPE_LINE_PCTSTACKED;
    public static final String FULLTYPE_LINE_MARKERS = TYPE_CHART_LINE + ":" + SUBTYPE_LINE_MARKERS;
    public static final String FULLTYPE_LINE_STACKMARKERS = TYPE_CHART_LINE + ":" + SUBTYPE_LINE_STACKED_MARKERS;
    public static final String FULLTYPE_LINE_PCTSTKMARKERS = TYPE_CHART_LINE + ":" + SUBTYPE_LINE_PCTSTACKED_MARKERS;
    public static final String FULLTYPE_LINE_3D_STANDARD = TYPE_CHART_LINE + ":" + SUBTYPE_LINE_3D_STANDARD;

    public static final String FULLTYPE_PIE_STANDARD = TYPE_CHART_PIE + ":" + SUBTYPE_PIE_STANDARD;
    public static final String FULLTYPE_PIE_EXPLODED = TYPE_CHART_PIE + ":" + SUBTYPE_PIE_EXPLODED;
    public static final String FULLTYPE_PIE_PIE = TYPE_CHART_PIE + ":" + SUBTYPE_PIE_PIE;
    public static final String FULLTYPE_PIE_BAR = TYPE_CHART_PIE + ":" + SUBTYPE_PIE_BAR;
    public static final String FULLTYPE_PIE_3D_STANDARD = TYPE_CHART_PIE + ":" + SUBTYPE_PIE_3D_STANDARD;
    public static final String FULLTYPE_PIE_3D_EXPLODED = TYPE_CHART_PIE + ":" + SUBTYPE_PIE_3D_EXPLODED;

    public static final String FULLTYPE_RADAR_STANDARD = TYPE_CHART_RADAR + ":" + SUBTYPE_RADAR_STANDARD;
    public static final String FULLTYPE_RADAR_MARKERS = TYPE_CHART_RADAR + ":" + SUBTYPE_RADAR_MARKERS;
    public static final String FULLTYPE_RADAR_FILLED = TYPE_CHART_RADAR + ":" + SUBTYPE_RADAR_FILLED;

    public static final String FULLTYPE_STOCK_HLC = TYPE_CHART_STOCK + ":" + SUBTYPE_STOCK_HLC;
    public static final String FULLTYPE_STOCK_OHLC = TYPE_CHART_STOCK + ":" + SUBTYPE_STOCK_OHLC;
    public static final String FULLTYPE_STOCK_HLCV = TYPE_CHART_STOCK + ":" + SUBTYPE_STOCK_HLCV;
    public static final String FULLTYPE_STOCK_OHLCV = TYPE_CHART_STOCK + ":" + SUBTYPE_STOCK_OHLCV;

    public static final String FULLTYPE_SURFACE_STANDARD = TYPE_CHART_SURFACE + ":" + SUBTYPE_SURFACE_STANDARD;
    public static final String FULLTYPE_SURFACE_WIRESTD = TYPE_CHART_SURFACE + ":" + SUBTYPE_SURFACE_WIREFRAME_STANDARD;
    public static final String FULLTYPE_SURFACE_CONTOUR = TYPE_CHART_SURFACE + ":" + SUBTYPE_SURFACE_CONTOUR;
    public static final String FULLTYPE_SURFACE_WIRECTR = TYPE_CHART_SURFACE + ":" + SUBTYPE_SURFACE_WIREFRAME_CONTOUR;

    public static final String FULLTYPE_XY_MARKERS = TYPE_CHART_XY + ":" + SUBTYPE_XY_MARKERS;
    public static final String FULLTYPE_XY_MARKERSSMTH = TYPE_CHART_XY + ":" + SUBTYPE_XY_MARKERS_SMOOTH;
    public static final String FULLTYPE_XY_SMOOTH = TYPE_CHART_XY + ":" + SUBTYPE_XY_SMOOTH;
    public static final String FULLTYPE_XY_MARKERSSTRT = TYPE_CHART_XY + ":" + SUBTYPE_XY_MARKERS_STRAIGHT;
    public static final String FULLTYPE_XY_STRAIGHT = TYPE_CHART_XY + ":" + SUBTYPE_XY_STRAIGHT;

    /*
       v4 base type names (full type name = base type, or base type concatenated with orientation):
        AREA
        BAR(horizontal)
        BAR(vertical)
        BAR3D(horizontal)
        BAR3D(vertical)
        LINE
        LINE3D
        PIE
        PIE3D

       These correspond to these type names:
        area
        bar (same as column, but oriented horizontally)
        column
        bar:3d-clustered (3D equivalent to bar)
        column:3d-clustered (3D equivalent to column)
        line
        line:3d-standard
        pie
        pie:3d-standard
       */
    public static final String TYPEV4_AREA = "AREA";
    public static final String TYPEV4_BAR = "BAR";
    public static final String TYPEV4_BAR3D = "BAR3D";
    public static final String TYPEV4_LINE = "LINE";
    public static final String TYPEV4_LINE3D = "LINE3D";
    public static final String TYPEV4_PIE = "PIE";
    public static final String TYPEV4_PIE3D = "PIE3D";

    private static ArrayList v4TypeNames = new ArrayList();

    private static HashMap v4FullTypes = new HashMap();

    public static final String CHART_SIDE_LEFT = "left";
    public static final String CHART_SIDE_RIGHT = "right";
    public static final String CHART_SIDE_BOTTOM = "bottom";
    public static final String CHART_SIDE_TOP = "top";

    // Used in constructing attributes like "graph0-data1-type".
    public static final String DATA_TYPE_CATEGORY = "category";
    public static final String DATA_TYPE_NUMBER = "number";
    public static final String DATA_TYPE_DATE = "date";

    public static final String DATE_RANGE_MILLISECOND = "millisecond";
    public static final String DATE_RANGE_SECOND = "second";
    public static final String DATE_RANGE_MINUTE = "minute";
    public static final String DATE_RANGE_HOUR = "hour";
    public static final String DATE_RANGE_DAY = "day";
    public static final String DATE_RANGE_WEEK = "week";
    public static final String DATE_RANGE_MONTH = "month";
    public static final String DATE_RANGE_QUARTER = "quarter";
    public static final String DATE_RANGE_YEAR = "year";

    static {
        // These are "non-standard" subtypes that we (a) might have to condone for backwards compatibility,
        // or (b) simply provide for convenience.  (If we went by strict standards, we wouldn't recognize,
        // e.g., "bar:standard" (since it should be "bar:clustered" instead).  But we might, for
        // usability's sake, want to treat the two as equivalent.)

        // If you update this list, update the Javadoc for ChartTag.effectiveTypeStr,
        // ChartTag.effectiveType, and ChartTag.convertSubtypeAlias.
        subtypeAliases.put(FULLTYPE_BAR_STANDARD, SUBTYPE_BAR_CLUSTERED);
        // "standard" is accepted for bar and column but resolved to "clustered". effectiveType and
        // effectiveTypeStr rely on this table.
        subtypeAliases.put(FULLTYPE_COL_STANDARD, SUBTYPE_COLUMN_CLUSTERED);

        // If you update this list, update the Javadoc for ChartTag.effectiveType.
        defaultSubtypes.put(TYPE_CHART_AREA, SUBTYPE_AREA_STANDARD);
        // An explicit subtype is never replaced by these defaults. They are used only when a type
        // spec has no ':' part.
        defaultSubtypes.put(TYPE_CHART_BAR, SUBTYPE_BAR_CLUSTERED);
        defaultSubtypes.put(TYPE_CHART_BUBBLE, SUBTYPE_BUBBLE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_COLUMN, SUBTYPE_COLUMN_CLUSTERED);
        defaultSubtypes.put(TYPE_CHART_DOUGHNUT, SUBTYPE_DOUGHNUT_STANDARD);
        defaultSubtypes.put(TYPE_CHART_LINE, SUBTYPE_LINE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_PIE, SUBTYPE_PIE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_RADAR, SUBTYPE_RADAR_STANDARD);
        defaultSubtypes.put(TYPE_CHART_STOCK, SUBTYPE_STOCK_HLC);
        defaultSubtypes.put(TYPE_CHART_SURFACE, SUBTYPE_SURFACE_STANDARD);
        defaultSubtypes.put(TYPE_CHART_XY, SUBTYPE_XY_MARKERS);


        // v4 types
        v4TypeNames.add(TYPEV4_AREA);
        v4TypeNames.add(TYPEV4_BAR);
        v4TypeNames.add(TYPEV4_BAR3D);
        v4TypeNames.add(TYPEV4_LINE);
        v4TypeNames.add(TYPEV4_LINE3D);
        v4TypeNames.add(TYPEV4_PIE);
        v4TypeNames.add(TYPEV4_PIE3D);

        v4FullTypes.put(TYPEV4_AREA, TYPE_CHART_AREA);
        // These keys are the v4 name joined directly to the orientation word. convertV4Type builds
        // its lookup key the same way.
        v4FullTypes.put("BAR" + V4ORIENT_HORZ, TYPE_CHART_BAR);
        v4FullTypes.put("BAR" + V4ORIENT_VERT, TYPE_CHART_COLUMN);
        v4FullTypes.put("BAR3D" + V4ORIENT_HORZ, FULLTYPE_BAR_3D_CLUSTERED);
        v4FullTypes.put("BAR3D" + V4ORIENT_VERT, FULLTYPE_COL_3D_CLUSTERED);
        v4FullTypes.put(TYPEV4_LINE, TYPE_CHART_LINE);
        v4FullTypes.put(TYPEV4_LINE3D, FULLTYPE_LINE_3D_STANDARD);
        v4FullTypes.put(TYPEV4_PIE, TYPE_CHART_PIE);
        v4FullTypes.put(TYPEV4_PIE3D, FULLTYPE_PIE_3D_STANDARD);
    }

    /**
     * Returns false to indicate that this is regular text, not a control.
     *
     * @return false
     */
    @Override
    public boolean isControl() {
        return false;
    }

    /**
     * Returns <code>true</code> if a graph of one chart is considered compatible with a graph of another chart.
     * The factors looked at are the chart type and the y and x axis. If one of the y or x axis isn't set, it is
     * taken as left and bottom respectively.
     *
     * @param tag0      chart tag object 0
     * @param graphInd0 the index of the graph in tag0.
     * @param tag1      chart tag object 1
     * @param graphInd1 the index of the graph in tag1.
     * @return true if compatible.
     */
    public static boolean isGraphCompatible(ChartTag tag0, int graphInd0, ChartTag tag1, int graphInd1) {
        // Both types go through effectiveType, so aliases and defaults are resolved first. For
        // example, "bar:standard" and "bar" both compare as bar:clustered.
        String[] fullType0 = tag0.chartFullType(graphInd0);
        String[] fullType1 = tag1.chartFullType(graphInd1);
        String yAx0 = tag0.getAttribute(BaseTag.indexProperty(PROP_GRAPH_AXIS, graphInd0));
        String yAx1 = tag1.getAttribute(BaseTag.indexProperty(PROP_GRAPH_AXIS, graphInd1));
        String xAx0 = tag0.getAttribute(BaseTag.indexProperty(PROP_GRAPH_XAXIS, graphInd0));
        String xAx1 = tag1.getAttribute(BaseTag.indexProperty(PROP_GRAPH_XAXIS, graphInd1));
        return isGraphCompatible(fullType0[0], fullType0[1], yAx0, xAx0, fullType1[0], fullType1[1], yAx1, xAx1);
    }

    /**
     * Returns lists of graphs that are compatible with one another. (Each group is a LinkedList of Integers.)
     * Graphs are numbered starting with zero.
     * For example, if there are nine graphs in the ChartTag and they all are compatible with one another, then the
     * returned value will be a list containing a single list containing Integers for each graph in order.
     *
     * @param tag the chart to group the graphs of.
     * @return the groups of compatible graphs.
     */
    public static LinkedList<LinkedList<Integer>> compatibleGraphGroups(ChartTag tag) {
        int numGraphs = tag.getNumGraphs();
        HashSet<Integer> alreadyGrouped = new HashSet<Integer>();
        LinkedList<LinkedList<Integer>> groups = new LinkedList<LinkedList<Integer>>();
        for (int i = 0; i < numGraphs; i++) {
            // Each graph joins only the group of the first earlier graph it matches, so every
            // index appears in exactly one group. Groups stay in index order. The test compares
            // graph i only with later graphs, which gives the right grouping because compatibility
            // here is built from equality checks.
            if (!alreadyGrouped.contains(i)) {
                LinkedList<Integer> group = new LinkedList<Integer>();
                group.add(i);
                for (int j = i + 1; j < numGraphs; j++) {
                    if (isGraphCompatible(tag, i, tag, j)) {
                        group.add(j);
                        // Marking j stops it from starting a group of its own later. Graph i
                        // itself never needs marking, since the outer loop does not return to it.
                        alreadyGrouped.add(j);
                    }
                }
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Returns <code>true</code> if two chart types with some of their potential
     * attribute settings are compatible. Both the base types and the subtypes must match,
     * except that "line-markers" and "standard" subtypes are treated as equal.
     * Also note that this method accepts any combination of <tt>null</tt> axes and axes
     * that are non-<tt>null</tt> but that are effectively just alternative representations
     * of <tt>null</tt>. For example, if <tt>xAxis0</tt> is <code>null</code> and <tt>xAxis1</tt> is "bottom",
     * then this method will return <code>true</code> even though the two axes do not match
     * strictly speaking, since "bottom" is the "effective" equivalent to <code>null</code>.
     *
     * @param baseType0 The base type of graph 0.
     * @param subtype0  The subtype of graph 0.
     * @param yAxis0    the yAxis of graph 0.
     * @param xAxis0    the xAxis of graph 0.
     * @param baseType1 The base type of graph 1.
     * @param subtype1  The subtype of graph 1.
     * @param yAxis1    the yAxis of graph 1.
     * @param xAxis1    the xAxis of graph 1.
     * @return <code>true</code> if two chart types with some of their potential
     *         attribute settings are compatible.
     */
    public static boolean isGraphCompatible(String baseType0, String subtype0, String yAxis0, String xAxis0,
                                            String baseType1, String subtype1, String yAxis1, String xAxis1) {
        // "line-markers" may be compared with "standard" when this is applied to ChartTags
        // as a whole, so treat the two as equal.
        if ((subtype0.equals(SUBTYPE_LINE_MARKERS) && subtype1.equals(SUBTYPE_LINE_STANDARD))
                || (subtype1.equals(SUBTYPE_LINE_MARKERS) && subtype0.equals(SUBTYPE_LINE_STANDARD)))
        {
            // Copying subtype1 into subtype0 makes the subtype check below succeed for the
            // line-markers/standard pair only. The base types must still be equal.
            subtype0 = subtype1;
        }

        boolean typesMatch = baseType0.equals(baseType1) &&
                subtype0.equals(subtype1);
        boolean axesMatch;

        // Missing axes default to left and bottom before comparing, so null and "left" match.
        // Unlike getAxisSide, an empty or blank string is not defaulted here and only matches
        // another identical blank.
        if ( yAxis0 == null) {
            yAxis0 = CHART_SIDE_LEFT;
        }
        if ( yAxis1 == null) {
            yAxis1 = CHART_SIDE_LEFT;
        }
        if (xAxis0 == null) {
            xAxis0 = CHART_SIDE_BOTTOM;
        }
        if (xAxis1 == null) {
            xAxis1 = CHART_SIDE_BOTTOM;
        }
        // Sides are compared ignoring case, so "Left" and "left" match.
        axesMatch = yAxis0.equalsIgnoreCase(yAxis1) && xAxis0.equalsIgnoreCase(xAxis1);
        return typesMatch && axesMatch;
    }

    /**
     * Returns an array of the form <code>{BASETYPE, SUBTYPE}</code>
     * indicating the base type and subtype of a graph specified by typeSpec. Note that type
     * name aliases (such as <code>bar:standard</code>) are resolved to their "preferred" names
     * before returning the type.  If the caller provides a <code>null</code> or empty type
     * string, this method returns an effective type of <code>{"column", "clustered"}</code>. (A "null subtype"
     * is also interpreted as the default subtype for the base type being evaluated.)
     *
     * @param typeSpec The type specification for the graph, taken as-is from an attribute of the form
     *                 <code>graphN-type</code> (where <em>N</em> is an integer greater than or equal to zero),
     *                 or passed in otherwise.  The value must be of the form
     *                 <code><i>BASETYPE</i>:<i>SUBTYPE</i></code> or just
     *                 <code><i>BASETYPE</i></code>.
     *                 For example, <code>xy:markers-smooth</code>.  A <code>null</code> or empty string
     *                 is interpreted as a default graph specification of <code>column:clustered</code> for
     *                 the purposes of creating returned values.
     * @return An array of the form <code>{BASETYPE, SUBTYPE}</code>
     *         indicating the base type and subtype of the graph.
     */
    public static String[] effectiveType(String typeSpec) {
        // A null, empty or all-blank spec yields the default column:clustered pair. Otherwise
        // surrounding blanks are trimmed and only the first ':' splits base from subtype. For
        // example, "line" gives {"line", "standard"}, " bar : standard " gives {"bar",
        // "clustered"}, and "scatter:smooth" gives {"xy", "smooth"}.
        if (typeSpec == null || typeSpec.trim().length() < 1) {
            return new String[]
                    {TYPE_CHART_COLUMN, SUBTYPE_COLUMN_CLUSTERED};
        }
        typeSpec = typeSpec.trim();
        int indCol = typeSpec.indexOf(':');
        String baseTypeSpec = (indCol == -1) ? typeSpec.trim() : typeSpec.substring(0, indCol).trim();
        String subtypeSpec = (indCol == -1) ? null : typeSpec.substring(indCol + 1).trim();
        String baseType, subtype;
        baseType = baseTypeSpec;
        // "scatter" is an alias for the "xy" base type.
        if (TYPE_CHART_SCATTER.equals(baseTypeSpec)) {
            baseType = TYPE_CHART_XY;
        }
        if (subtypeSpec == null) {
            // With no ':' the subtype comes from defaultSubtypes. A base type not in that table
            // (for example "foo") gets a null subtype, so callers comparing subtypes must cope
            // with null.
            subtype = (String) defaultSubtypes.get(baseType);
        } else {
            // An explicit subtype is only passed through the alias table. It is not checked
            // against the known subtypes, so unknown values come back unchanged.
            subtype = ChartTag.convertSubtypeAlias(baseType, subtypeSpec);
        }
        return new String[]
                {baseType, subtype};
    }

    /**
     * Returns a string representing a graph specified by typeSpec. Note that type
     * name aliases (such as <code>bar:standard</code>) are resolved to their "preferred" names
     * before returning the type.  If the caller provides a <code>null</code> or empty type
     * string, this method returns an effective type of "column:clustered."
     *
     * @param typeSpec The type specification for the graph, taken as-is from an attribute of the form
     *                 <code>graphN-type</code> (where <em>N</em> is an integer greater than or equal to zero),
     *                 or passed in otherwise.  For example,
     *                 <code>xy:markers-smooth</code>.  A <code>null</code> or empty string
     *                 is interpreted as a default graph specification of <code>column:clustered</code> for
     *                 the purposes of the creating returned value.
     * @return A string representing a graph specified by baseType and subtype. Note that type
     *         name aliases (such as <code>bar:standard</code>) are resolved to their "preferred" names
     *         before returning the type.
     */
    public static String effectiveTypeStr(String typeSpec) {
        String[] effectiveType = effectiveType(typeSpec);
        // If the subtype is null this builds the text "base:null", for example "foo:null".
        return effectiveType[0] + ":" + effectiveType[1];
    }

    /**
     * @param baseType The base type of graph (such as bar, column, line).
     * @param subtype  The subtype of graph.  Should not be <code>null</code>.
     * @return An equivalent subtype to <code>subtype</code> if one exists, or, if no equivalency applies,
     *         simply returns <code>subtype</code>. (For example, since "column:standard" is equivalent
     *         to "column:clustered," "clustered" is returned if you call
     *         <code>ChartTag.convertSubtypeAlias("column", "standard")</code>.)
     */
    public static String convertSubtypeAlias(String baseType, String subtype) {
        String fullType = baseType + ":" + subtype;
        if (subtypeAliases.containsKey(fullType)) {
            return (String) subtypeAliases.get(fullType);
        } else {
            return subtype;
        }
    }

    /**
     * This returns <code>true</code> if the given string is a v4 type name.  The current set of
     * type names are:
     * <ul>
     * <li>AREA</li>
     * <li>BAR</li>
     * <li>BAR3D</li>
     * <li>LINE</li>
     * <li>LINE3D</li>
     * <li>PIE</li>
     * <li>PIE3D</li>
     * </ul>
     * This function will return <code>false</code> for all other strings passed in.
     *
     * @param type the full type string.
     * @return true if it is a v4 type name.
     */
    public static boolean isV4Type(String type) {
        return v4TypeNames.contains(type);
    }

    /**
     * Converts a v4 type (one acceptable to <code>isV4Type</code>) to its equivalent type.
     * Note that <code>v4Orient</code> can be <code>null</code> in the case of the type being a type
     * such as "AREA," "LINE," etc. The orientation is only applied to "BAR" and "BAR3D".
     *
     * @param v4type   one of the following:
     *                 <ul>
     *                 <li>AREA</li>
     *                 <li>BAR</li>
     *                 <li>BAR3D</li>
     *                 <li>LINE</li>
     *                 <li>LINE3D</li>
     *                 <li>PIE</li>
     *                 <li>PIE3D</li>
     *                 </ul>
     * @param v4Orient one of the following:
     *                 <ul>
     *                 <li><code>null</code></li>
     *                 <li>&quot;vertical&quot;</li>
     *                 <li>&quot;horizontal&quot;</li>
     *                 </ul>
     * @return the equivalent type, or <code>null</code> if there is none.
     */
    public static String convertV4Type(String v4type, String v4Orient) {
        String key = v4type;
        if ((TYPEV4_BAR.equals(v4type) || TYPEV4_BAR3D.equals(v4type)) && v4Orient != null) {
            // Orientation is appended with no separator, and only for "BAR" and "BAR3D". For example, "BAR"
            // with "horizontal" looks up "BARhorizontal" and gives "bar". "BAR" with a null
            // orientation looks up plain "BAR", which has no entry, so null is returned.
            key += v4Orient;
        }
        // Any name not in the table, including names in the wrong case, returns null.
        if (!v4FullTypes.containsKey(key)) {
            return null;
        }
        return (String) v4FullTypes.get(key);
    }


    /**
     * Returns <code>true</code> if the given graph type is a pie of pie or bar of pie type.
     *
     * @param baseType base type (example pie or bar)
     * @param subtype  the subtype (example pie-pie)
     * @return true if it is.
     */
    public static boolean isOfPie(String baseType, String subtype) {
        // baseType must not be null, because equals is called on it.
        return baseType.equals(TYPE_CHART_PIE) && (SUBTYPE_PIE_BAR.equals(subtype) || SUBTYPE_PIE_PIE.equals(subtype));
    }

    /**
     * Returns <code>true</code> if the given graph type is an exploded type.
     *
     * @param type the full type: baseType:subtype
     * @return true if it is.
     */
    public static boolean isExploded(String type) {
        // Only pie exploded, pie 3D exploded and doughnut exploded match. The full type text must
        // match exactly, with no alias resolution.
        return FULLTYPE_PIE_EXPLODED.equals(type) || FULLTYPE_PIE_3D_EXPLODED.equals(type) || FULLTYPE_DOUGHNUT_EXPLODED.equals(type);
    }

    /**
     * Returns <code>true</code> if the given graph type has its markers turned off.
     *
     * @param baseType base type (example line or xy)
     * @param subtype  the subtype (example stacked)
     * @return true if the markers are off for this type.
     */
    public static boolean isMarkersOffType(String baseType, String subtype) {
        if (TYPE_CHART_LINE.equals(baseType)) {
            // Only the plain, stacked and 100-stacked line types have markers off. The "-markers"
            // variants and line 3D keep them.
            return SUBTYPE_LINE_STANDARD.equals(subtype) || SUBTYPE_LINE_STACKED.equals(subtype) || SUBTYPE_LINE_PCTSTACKED.equals(subtype);
        }
        if (TYPE_CHART_XY.equals(baseType)) {
            // For xy, only the smooth and straight subtypes without markers have markers off.
            return SUBTYPE_XY_SMOOTH.equals(subtype) || SUBTYPE_XY_STRAIGHT.equals(subtype);
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the given graph type is a smoothed scatter.
     *
     * @param baseType base type (example xy)
     * @param subtype  the subtype (example smooth)
     * @return true if it is a smoothed scatter.
     */
    public static boolean isSmoothScatter(String baseType, String subtype) {
        return TYPE_CHART_XY.equals(baseType) && (SUBTYPE_XY_SMOOTH.equals(subtype) || SUBTYPE_XY_MARKERS_SMOOTH.equals(subtype));
    }

    /**
     * Makes a copy of the given tag.
     *
     * @param src the tag to make a copy of.
     */
    public ChartTag(ChartTag src) {
        super(src);
    }

    /**
     * Returns the tag in an object.
     *
     * @return the tag in an object.
     */
    @Override
    public String textTagInObject() {
        // The reduction runs on a copy so that this tag keeps its full attribute set.
        ChartTag copy = new ChartTag(this);
        copy.reduceToObjectAttributes();
        return copy.getFullTag();
    }

    /**
     * Removes attributes that are not needed in an object: layout, format and style attributes, and graph
     * attributes other than type, axis, data and select ones.
     */
    @Override
    public void reduceToObjectAttributes() {
        // Entries are removed through the iterator, because removing them from the map during the
        // loop would throw ConcurrentModificationException.
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry ent = (Map.Entry) it.next();
            String attr = (String) ent.getKey();
            if (attr.startsWith("layout") || attr.startsWith("format") || attr.startsWith("style")) {
                it.remove();
            } else if (attr.startsWith("graph")) {
                // An attribute kept here must end in "-type" or "-axis", match graphN-dataM-...,
                // or contain "select". Names such as graphN-xaxis and graphN-series-format match
                // none of these and are removed.
                if (attr.endsWith("-type") || attr.endsWith("-axis") || attr.matches("graph\\d+-data\\d+-.*") || attr.contains("select")) {
                    // keep these.
                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * Creates a wr:chart tag from attributes, converting old style attributes to the current ones.
     *
     * @param map          an XML to text map (name-value pairs).
     * @param selfContained true if self contained tag type, false if ptr to a XMLSection nodes.
     * @param ignoreError  ignore errors - importing.
     * @throws TagException if the tag is not self contained and errors are not ignored.
     */
    public ChartTag(Map map, boolean selfContained, boolean ignoreError) throws TagException {
        super(map, 15, 0);
        String select = null;
        // we need to remap row variables to series, and column variables to data.
        HashMap<String, String> tmp = new HashMap<String, String>();
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry item = (Map.Entry) it.next();
            String key = (String) item.getKey();
            String value = (String) item.getValue();
            // Every "${row" is rewritten to "${series" until none remain. The loop ends because
            // "${series" does not contain "${row". Any text after the prefix is kept, so
            // "${row.name}" becomes "${series.name}" and "${rows}" becomes "${seriess}".
            while (value.indexOf("${row") != -1) {
                int ind = value.indexOf("${row");
                value = value.substring(0, ind) + "${" + ROW_VAR + value.substring(ind + 5 /* "${row".length() */);
            }
            // The same rewrite applies from "${column" to "${data", which terminates for the same
            // reason. For example, "${column.x}" becomes "${data.x}".
            while (value.indexOf("${column") != -1) {
                int ind = value.indexOf("${column");
                value = value.substring(0, ind) + "${" + COLUMN_VAR + value.substring(ind + 8 /* "${column".length() */);
            }
            // Orientation and layout are dropped from the result. Orientation is instead read
            // directly from the original attributes when the type key is handled, so iteration
            // order does not matter for it.
            if (key.equals(V4PROP_ORIENT) || key.equals("layout")) {
                // orientation is dealt with in V4PROP_TYPE
            } else if (key.equals("select")) {
                // a single select applied to ALL graphs - we need to know how many graphs, so do it at the end.
                select = value;
            }
            else if (key.equals(V4PROP_TYPE)) {
                // it must be an old style type - single graph, one box.
                String barOrient = attributes.containsKey(V4PROP_ORIENT) ? attributes.get(V4PROP_ORIENT) : null;
                // convertV4Type returns null for names it cannot map, and that null is then stored
                // as graph0-type.
                tmp.put(BaseTag.indexProperty(PROP_GRAPH_TYPE, 0), ChartTag.convertV4Type(value, barOrient));
                if (value.equals(TYPEV4_PIE) || value.equals(TYPEV4_PIE3D)) {
                    // A v4 pie gets numeric x data (graph0-data0-type).
                    tmp.put("graph0-data0-type", DATA_TYPE_NUMBER);
                }
            } else if (key.equals("data-type")) {
                // it must be an old style type - single graph, one box.
                if (value.equals("CATEGORY")) {
                    // An old CATEGORY data-type sets only graph0-data1-type, so coordinate 0 falls
                    // back to the category default.
                    tmp.put("graph0-data1-type", DATA_TYPE_NUMBER);
                } else if (value.equals("XY")) {
                    tmp.put("graph0-data0-type", DATA_TYPE_NUMBER);
                    tmp.put("graph0-data1-type", DATA_TYPE_NUMBER);
                } else if (value.equals("DATE")) {
                    // An old DATE chart gets date x data and numeric y data.
                    tmp.put("graph0-data0-type", DATA_TYPE_DATE);
                    tmp.put("graph0-data1-type", DATA_TYPE_NUMBER);
                }
            } else if (key.equals("date")) {
                // it must be an old style type - single graph, one box.
                tmp.put("graph0-data0-date", value.toLowerCase());
            } else if (key.equals("row-title")) {
                // old attribute - keep the title.
                tmp.put("graph0-series-select", value);
            } else if (key.equals("column-select")) {
                // old attribute - we do not know what the user wanted, but we dont lose it.
                tmp.put("graph0-rows-select", value);
            } else if (key.equals("x-value")) {
                tmp.put("graph0-data0-select", value);
                // an x-value without a y-value means numeric x data.
                if (!tmp.containsKey("graph0-data0-type") && !attributes.containsKey("y-value")) {
                    tmp.put("graph0-data0-type", DATA_TYPE_NUMBER);
                }
            } else if (key.equals("x-format")) {
                tmp.put("graph0-data0-format", value);
            } else if (key.equals("y-value")) {
                tmp.put("graph0-data1-select", value);
                // y-value always forces numeric y data, replacing any graph0-data1-type written
                // earlier in the loop.
                tmp.put("graph0-data1-type", DATA_TYPE_NUMBER);
            } else if (key.equals("y-format")) {
                tmp.put("graph0-data1-format", value);
            } else {
                // Any attribute not named above is copied unchanged, including graphN-type values
                // that the scatter pass may replace.
                tmp.put(key, value);
            }
        }
        int numGraphs;
        // Graphs are counted from the attributes as they were before the rewrite, and the count
        // stops at the first missing graphN-type. With graph0-type and graph2-type but no
        // graph1-type, the count is 1, so graph2 is not converted below and gets no shared select.
        for (numGraphs = 0; containsAttribute(BaseTag.indexProperty(PROP_GRAPH_TYPE, numGraphs)); numGraphs++) {
            ;// do nothing.
        }
        // now lets find old XY type scatter charts and convert them.
        for (int ind = 0; ind < numGraphs; ind++) {
            String key = BaseTag.indexProperty(PROP_GRAPH_TYPE, ind);
            String type = attributes.get(key);
            // This reads the original attributes while writing into tmp, so it overrides the copy
            // that the first loop already placed in tmp. For example, "scatter:markers" becomes
            // "xy:markers". The +1 skips the ':'.
            if (type != null && type.startsWith(TYPE_CHART_SCATTER + ":")) {
                // old scatter type...
                tmp.put(key, TYPE_CHART_XY + ":" + type.substring(TYPE_CHART_SCATTER.length() + 1));
            }
        }
        // The map is swapped only after both loops have read the original attributes. Moving this
        // earlier would make the graph count and the scatter check read the partly converted map.
        attributes = tmp;
        if (select != null) {
            // now lets fix the selects.
            for (int ind = 0; ind < Math.max(1, numGraphs); ind++) {
                // if numGraphs == 0, we have an old style tag - add the select as graph0-select.
                attributes.put(BaseTag.indexProperty(PROP_GRAPH_SELECT, ind), select);
            }
        }

        // the chart tag must be self contained.
        if (!selfContained && !ignoreError) {
            // The error is raised only after the conversion, so with ignoreError the fully
            // converted tag is kept.
            throw new TagException(12, this);
        }
    }

    /**
     * Returns the duplication of this chart.
     *
     * @param copyProps - ignored.
     * @param copyBody  - ignored.
     * @return a copy of this chart.
     */
    @Override
    public ChartTag duplicate(int copyProps, int copyBody) {
        return new ChartTag(this);
    }

    /**
     * Returns the attribute holding the graph 0 select.
     *
     * @return the attribute name.
     */
    protected String getModeText() {
        return "graph0-select";
    }

    /**
     * Returns the full DocTag text.
     *
     * @param obfuscatePasswords true to obfuscate any passwords.
     * @return the DocTag_Text.
     * @throws TagException if there is a problem creating the doc tag.
     */
    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:chart", 15, true, obfuscatePasswords);
    }

    /**
     * Gets the name of the xml node for this tag.
     *
     * @return the name of the xml node for this tag.
     */
    @Override
    public String tagNodeName() {
        return "Chart";
    }

    /**
     * Returns a string for this value that is used to display this tag.
     *
     * @param type the display type.
     * @return the text for the chart tag - something like "[chart]"
     */
    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[chart]");
    }

    /**
     * Gets the XML type of this tag.
     *
     * @return the XML type of this tag.
     */
    @Override
    public int getXmlType() {
        return CHART;
    }

    /**
     * Debuging string.
     *
     * @return Identifying string
     */
    @Override
    public String toString() {
        return "<wr:chart />";
    }

    /**
     * Returns the number of graphs associated with this chart.
     *
     * @return the number of graphs associated with this chart.
     */
    public int getNumGraphs() {
        int numGraphs;
        // The graph count here is the run of consecutive graphN-select attributes from 0. It stops
        // at the first gap and ignores graphN-type, so a graph with a type but no select is not
        // counted.
        for (numGraphs = 0; containsAttribute(BaseTag.indexProperty(PROP_GRAPH_SELECT, numGraphs)); numGraphs++) {
            ;// do nothing.
        }
        return numGraphs;
    }

    /**
     * Returns if this chart type has a date based x axis.
     *
     * @return true if this chart type has a date based x axis.
     */
    public boolean isDateBased() {
        String propXDataType = BaseTag.indexProperty(PROP_GRAPH_COORD_TYPE, 0, 0);
        // Only graph 0's x coordinate (graph0-data0-type) is checked, ignoring case.
        return containsAttribute(propXDataType) && DATA_TYPE_DATE.equalsIgnoreCase(getAttribute(propXDataType));
    }

    /**
     * Given a chart graph index (zero based), return the full type of the type of chart (BaseType:SubType)
     * as an array where:  [0] = baseType   [1] = subtype
     *
     * @param graph the graph index to look at.
     * @return the full type of the graph.
     */
    public String[] chartFullType(int graph) {
        // The graphN-type attribute may be absent. effectiveType then gives column:clustered.
        String fullTypeSpec = getAttribute(BaseTag.indexProperty(PROP_GRAPH_TYPE, graph));
        return effectiveType(fullTypeSpec);
    }

    /**
     * Given a chart graph index (zero based), return the full type of the type of chart (BaseType:SubType)
     * as a string where the format is:  BaseType:SubType
     *
     * @param graph the graph index to look at.
     * @return the full type of the graph.
     */
    public String chartFullTypeStr(int graph) {
        String[] fulltype = chartFullType(graph);
        return fulltype[0] + ":" + fulltype[1];
    }

    /**
     * Given a chart graph index (zero based), return the base type of the type of chart (BaseType)
     *
     * @param graph index we are interested in.
     * @return the base type of the graph.
     */
    public String chartBaseType(int graph) {
        return chartFullType(graph)[0];
    }

    /**
     * Given a chart graph index (zero based), return the subtype of the type of chart (SubType)
     *
     * @param graph index we are interested in.
     * @return the subtype of the graph.
     */
    public String chartSubtype(int graph) {
        return chartFullType(graph)[1];
    }

    /**
     * Returns <code>true</code> if the given graph type is of the area basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the area basic type.
     */
    public boolean isArea(int graph) {
        return TYPE_CHART_AREA.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the bar basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the bar basic type.
     */
    public boolean isBar(int graph) {
        return TYPE_CHART_BAR.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the bubble basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the bubble basic type.
     */
    public boolean isBubble(int graph) {
        return TYPE_CHART_BUBBLE.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the column basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the column basic type.
     */
    public boolean isColumn(int graph) {
        return TYPE_CHART_COLUMN.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the doughnut basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the doughnut basic type.
     */
    public boolean isDoughnut(int graph) {
        return TYPE_CHART_DOUGHNUT.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the line basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the line basic type.
     */
    public boolean isLine(int graph) {
        return TYPE_CHART_LINE.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the pie basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the pie basic type.
     */
    public boolean isPie(int graph) {
        return TYPE_CHART_PIE.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the radar basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the radar basic type.
     */
    public boolean isRadar(int graph) {
        return TYPE_CHART_RADAR.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the stock basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the stock basic type.
     */
    public boolean isStock(int graph) {
        return TYPE_CHART_STOCK.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the surface basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the surface basic type.
     */
    public boolean isSurface(int graph) {
        return TYPE_CHART_SURFACE.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if the given graph type is of the xy basic type.
     *
     * @param graph index we are interested in.
     * @return true if the given graph type is of the xy basic type.
     */
    public boolean isXY(int graph) {
        return TYPE_CHART_XY.equals(chartBaseType(graph));
    }

    /**
     * Returns <code>true</code> if this graph type has category based data.
     *
     * @param index index of the graph we are interested in.
     * @return <code>true</code> if this graph type has category based data.
     */
    public boolean isCategoryType(int index) {
        // Stock, xy, bubble, surface and radar graphs are not category-based.
        return isArea(index) || isBar(index) || isColumn(index)
                || isDoughnut(index) || isLine(index) || isPie(index);
    }

    /**
     * Returns <code>true</code> if this chart graph type is of 3d style.
     *
     * @param graph index we are interested in.
     * @return true if this chart graph type is of 3d style.
     */
    public boolean is3D(int graph) {
        // all 3d types - across all chart types - have "3d" in their name.
        String propType = BaseTag.indexProperty(ChartTag.PROP_GRAPH_TYPE, graph);
        // This checks the raw graphN-type text, not the resolved type. A missing attribute gives
        // false, and any spec containing "3d", such as "column:3d-clustered", gives true.
        return containsAttribute(propType) && (getAttribute(propType).indexOf("3d") != -1);
    }

    /**
     * Given a chart graph index (zero based), return the Y axis side string.
     *
     * @param graph index we are interested in.
     * @return the axis side string.
     */
    public String getAxisSide(int graph) {
        String graphAxisSide = getAttribute(BaseTag.indexProperty(PROP_GRAPH_AXIS, graph));
        // A null, empty or blank axis attribute gives "left". Other values are returned trimmed,
        // but their case is kept.
        if (graphAxisSide == null) {
            graphAxisSide = ChartTag.CHART_SIDE_LEFT;
        } else {
            graphAxisSide = graphAxisSide.trim();
            if (graphAxisSide.length() < 1) {
                graphAxisSide = ChartTag.CHART_SIDE_LEFT;
            }
        }
        return graphAxisSide;
    }

    /**
     * Given a chart graph index (zero based), return the X axis side string.
     *
     * @param graph index we are interested in.
     * @return the axis side string.
     */
    public String getXAxisSide(int graph) {
        String xAxSide = getAttribute(BaseTag.indexProperty(PROP_GRAPH_XAXIS, graph));
        // A null, empty or blank x-axis attribute gives "bottom". Other values are returned
        // trimmed.
        if (xAxSide == null) {
            xAxSide = ChartTag.CHART_SIDE_BOTTOM;
        } else {
            xAxSide = xAxSide.trim();
            if (xAxSide.length() < 1) {
                xAxSide = ChartTag.CHART_SIDE_BOTTOM;
            }
        }
        return xAxSide;
    }

    /**
     * Returns the given data type for a graph coordinate.
     *
     * @param graph the index of the graph we care about.
     * @param coord which coordinate: 0 = x axis (category), 1 = y axis - number. for others, we have pairs.
     * @return the data type. i.e. category, number, or date.
     */
    public String getDataType(int graph, int coord) {
        String propCoord = BaseTag.indexProperty(PROP_GRAPH_COORD_TYPE, graph, coord);
        // If no data-type attribute is set for this coordinate, it is treated as category data.
        if (containsAttribute(propCoord)) {
            return getAttribute(propCoord);
        } else {
            return DATA_TYPE_CATEGORY;
        }
    }

    /**
     * Returns the data type of this axis. Axis are 0=x axis, 1 = left, 2 = right.
     *
     * @param axis the axis we care about.
     * @return the data type.
     */
    public String getDataType(int axis) {
        // axis must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException. The x
        // axis maps to coordinate 0, and both y sides map to coordinate 1.
        String[] axes = new String[]{CHART_SIDE_BOTTOM, CHART_SIDE_LEFT, CHART_SIDE_RIGHT};
        String axisSide = axes[axis];
        int coord = new int[]{0, 1, 1}[axis];
        int graph;
        // If no graph uses the requested side, the loop ends with graph equal to getNumGraphs().
        // That index normally has no data-type attribute, so the default "category" is returned.
        for (graph = 0; graph < getNumGraphs(); graph++) {
            String axisSideG = getAxisSide(graph);
            String axisSideX = getXAxisSide(graph);
            // A graph matches when the requested side equals either its y side or its x side. The
            // match is exact and case-sensitive against the trimmed, defaulted values.
            if (axisSide.equals(axisSideG) || axisSide.equals(axisSideX)) {
                break;
            }
        }
        return getDataType(graph, coord);
    }

    /**
     * Returns a 2D Array of name (index 0) and value  (index 1) pairs from properties string.
     * Note: String must be in the format: name:value;name:value etc.
     *
     * @param props the semicolon delimited string.
     * @return the array.
     */
    public static String[][] BreakOutPairs(String props) {
        ArrayList overs = new ArrayList();
        String str;
        int pos;
        for (StringTokenizer tok = new StringTokenizer(props, ";"); tok.hasMoreElements();) {
            str = tok.nextToken();
            pos = str.indexOf(':');
            // Each token is split at its first ':', so "a:1;b:x:y" gives {{"a","1"},{"b","x:y"}}.
            // A token with no ':' makes indexOf return -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException. Empty tokens between ";;" are skipped by
            // StringTokenizer.
            overs.add(new String[]{str.substring(0, pos).trim(), str.substring(pos + 1).trim()});
        }
        // An empty string yields a zero-length array.
        return (String[][]) overs.toArray(new String[0][0]);
    }
}
