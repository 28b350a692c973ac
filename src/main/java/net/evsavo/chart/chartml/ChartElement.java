package net.evsavo.chart.chartml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evsavo.chart.ChartColor;
import net.evsavo.chart.chartml.node.ChartNode;
import net.evsavo.chart.chartml.plot.PieChartProps;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.BinaryPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * A chart's chartml (c:chartSpace) read for rendering: its chart groups (one per chart-type
 * element of the plot area), axes, legend, title, plot area, frame and the chart style, color style
 * and user shapes parts the chart refers to.
 */
public class ChartElement {

    private static final String C_NS = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    private static final String A_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String CDR_NS = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";

    private static final String CHART_STYLE_TYPE = "application/vnd.ms-office.chartstyle+xml";
    private static final String CHART_COLOR_STYLE_TYPE = "application/vnd.ms-office.chartcolorstyle+xml";
    private static final String CHART_SHAPES_TYPE = "application/vnd.openxmlformats-officedocument.drawingml.chartshapes+xml";

    /** Border of a chart whose shape sets no line: the office applications' default, 0.75 pt light gray. */
    private static final String DEFAULT_BORDER_COLOR = "D9D9D9";
    /**
     * At 20 twips per point, 15 twips gives the 0.75 pt of the comment above; an outline of zero
     * or negative width also falls back to it.
     */
    private static final int DEFAULT_BORDER_WIDTH_TWIPS = 15;

    private final ChartModel model;
    private final DocHeader docHeader;

    private final XmlElement2 ndChartSpace;
    private final XmlElement2 ndChart;
    private final XmlElement2 ndPlotArea;

    private TextProperties textProperties;
    private ShapeProps shapeProps;
    private ChartStyle chartStyle;
    private ColorStyle colorStyle;
    private final List<ChartNode> chartNodes = new ArrayList<ChartNode>();
    private final List<net.evsavo.chart.chartml.plot.ChartModel> graphs = new ArrayList<net.evsavo.chart.chartml.plot.ChartModel>();
    private PlotArea plotArea;
    private Legend legend;
    private ChartTitle title;
    private View3D view3D;
    private UserShapes userShapes;
    private LayoutOverrides plotAreaLayout;
    private ShapeProps plotAreaShape;
    private boolean roundedCorners;
    private SeriesNames seriesNames;
    private final List<Integer> legendEntries = new ArrayList<Integer>();

    /**
     * @param model     the chart: its chart XML and the parts it refers to
     * @param docHeader the header of the document the chart is rendered into (theme, pictures)
     * @throws TemplateParseException if the chart XML can't be read
     */
    public ChartElement(ChartModel model, DocHeader docHeader) throws TemplateParseException {
        this.model = model;
        this.docHeader = docHeader;

        // A document chart element holds its chart XML as such; a generated chart (ChartPart)
        // holds it as its name.
        String xml = model instanceof ElementChartBase ? model.getChartXml() : model.getName();
        XmlDocument doc;
        try {
            doc = XmlDocument.parse(xml);
        } catch (TinyException e) {
            throw new TemplateParseException("Could not read the chart XML: " + e.getMessage(), e, 5);
        }
        ndChartSpace = doc.getRoot();
        ndChart = child(ndChartSpace, "c:chart");
        // Null when the chart space has no c:chart; the constructor then stops before reading the
        // title, legend, 3-D view and plot area.
        ndPlotArea = ndChart == null ? null : child(ndChart, "c:plotArea");

        XmlElement2 ndTxPr = child(ndChartSpace, "c:txPr");
        if (ndTxPr != null)
            textProperties = TextProperties.createFromXml(ndTxPr.asXml(), TextProperties.class);
        XmlElement2 ndSpPr = child(ndChartSpace, "c:spPr");
        if (ndSpPr != null)
            shapeProps = ShapeProps.createFromXml(ndSpPr.asXml(), ShapeProps.class);
        XmlElement2 ndRounded = child(ndChartSpace, "c:roundedCorners");
        // An element with no val counts as true (see isTrue); only a missing element or a val such
        // as "0" leaves the corners square.
        roundedCorners = ndRounded != null && isTrue(ndRounded.getAttributeValue("val"));

        // Must run before the chart groups are built: each plot ChartModel takes chartStyle, and
        // the fallback below makes sure it never gets null.
        loadParts();
        if (chartStyle == null)
            chartStyle = new ChartStyle();

        // Leaves title, legend, view3D and plotArea null, so callers of getPlotArea and getView3D
        // must handle null.
        if (ndChart == null)
            return;

        XmlElement2 ndTitle = child(ndChart, "c:title");
        XmlElement2 ndAutoTitleDeleted = child(ndChart, "c:autoTitleDeleted");
        // The title is dropped when autoTitleDeleted is true or has no val; a "0" there keeps it.
        if (ndTitle != null && !(ndAutoTitleDeleted != null && isTrue(ndAutoTitleDeleted.getAttributeValue("val"))))
            title = new ChartTitle(ndTitle, textProperties);

        XmlElement2 ndLegend = child(ndChart, "c:legend");
        if (ndLegend != null) {
            legend = Legend.createFromXml(ndLegend.asXml(), Legend.class);
            XmlNodeList ndlsEntries = ndLegend.selectNodesWithNamespace("c", C_NS, "c:legendEntry/c:idx");
            for (Iterator<XmlElement2> it = ndlsEntries.iterator(); it.hasNext(); )
                legendEntries.add(Integer.valueOf(it.next().getAttributeValue("val")));
        }

        // a chart without c:view3D gets view settings that are not set
        XmlElement2 ndView3D = child(ndChart, "c:view3D");
        view3D = View3D.createFromXml(ndView3D == null ? null : ndView3D.asXml(), View3D.class);

        // Without c:plotArea, plotArea stays null and no chart groups are read.
        if (ndPlotArea == null)
            return;

        // Only a manual layout is kept; an automatic c:layout leaves plotAreaLayout null.
        XmlElement2 ndLayout = (XmlElement2) ndPlotArea.selectSingleNodeWithNamespace("c", C_NS, "c:layout/c:manualLayout");
        if (ndLayout != null)
            plotAreaLayout = LayoutOverrides.createFromXml(ndLayout.asXml(), LayoutOverrides.class);
        XmlElement2 ndPlotSpPr = child(ndPlotArea, "c:spPr");
        if (ndPlotSpPr != null)
            plotAreaShape = ShapeProps.createFromXml(ndPlotSpPr.asXml(), ShapeProps.class);

        // chart groups: the plot area's children named ...Chart
        Axes axes = null;
        boolean horizontalBars = false;
        for (Iterator<XmlElement2> it = ndPlotArea.getElements().iterator(); it.hasNext(); ) {
            XmlElement2 nd = it.next();
            String name = nd.getName();
            // Every element whose name ends with "Chart" is a chart group; the other children
            // (axes, spPr and so on) are skipped.
            if (name == null || !name.endsWith("Chart"))
                continue;
            // chartNodes and graphs are filled together, so the same index names the same group in
            // both.
            chartNodes.add(new ChartNode(nd));
            graphs.add(new net.evsavo.chart.chartml.plot.ChartModel(nd, chartStyle, textProperties));
            // Pie-type groups are listed but have no axes, so they take no part in building Axes.
            if (isPieType(name))
                continue;
            // The first group with axes picks the axis kind and the bar direction. Later groups
            // only add their axes, and their c:barDir is not read: a column group followed by a
            // horizontal bar group renders with horizontalBars false.
            if (axes == null) {
                axes = "scatterChart".equals(name) || "bubbleChart".equals(name)
                        ? new Axes.ScatterAxes(ndPlotArea, nd, textProperties)
                        : new Axes.AxesPair(ndPlotArea, nd, textProperties);
                XmlElement2 ndBarDir = child(nd, "c:barDir");
                horizontalBars = ndBarDir != null && "bar".equals(ndBarDir.getAttributeValue("val"));
            } else {
                axes.addAxes(ndPlotArea, nd, textProperties);
            }
        }
        // Built even when axes is null (pie-only charts); PlotArea then returns null for every
        // axis and infinities for the category range.
        plotArea = new PlotArea(axes, horizontalBars, plotAreaLayout);

        // series the template names itself (c:tx), by c:order
        Set<Integer> named = new HashSet<Integer>();
        // Looks across every chart group. A series with c:tx but no c:order adds nothing, and
        // duplicate orders collapse in the set.
        XmlNodeList ndlsSer = ndPlotArea.selectNodesWithNamespace("c", C_NS, "*/c:ser[c:tx]/c:order");
        for (Iterator<XmlElement2> it = ndlsSer.iterator(); it.hasNext(); )
            named.add(Integer.valueOf(it.next().getAttributeValue("val")));
        // Left null rather than empty, so hasSeriesNames is false when no series is named.
        if (!named.isEmpty())
            seriesNames = new SeriesNames(named);
    }

    /**
     * The chart types that draw without axes.
     */
    private static boolean isPieType(String chartName) {
        return "pieChart".equals(chartName) || "pie3DChart".equals(chartName) || "doughnutChart".equals(chartName)
                || "ofPieChart".equals(chartName);
    }

    private static boolean isTrue(String val) {
        // An absent val counts as true, which lets a bare boolean element such as
        // <c:roundedCorners/> switch its option on. Any other text, including "0" and "false", is
        // false.
        return val == null || "1".equals(val) || "true".equals(val) || "on".equals(val);
    }

    private static XmlElement2 child(XmlElement2 parent, String name) {
        // Looks up a direct child in the chart namespace, with the prefix c bound here whatever
        // prefix the file itself uses.
        return (XmlElement2) parent.selectSingleNodeWithNamespace("c", C_NS, name);
    }

    /** Reads the chart style, color style and user shapes parts the chart part refers to. */
    private void loadParts() {
        // The parts come from getSeries; null means the chart refers to none, and the defaults
        // stay.
        List<BinaryPart> parts = model.getSeries();
        if (parts == null)
            return;
        for (BinaryPart part : parts) {
            // A part without bytes is skipped rather than read as empty XML.
            if (part.getBytes() == null)
                continue;
            String contentType = part.getContentType();
            if (contentType == null) {
                // parts read without their content type: known by the names the office applications give them
                String name = part.getPartName() == null ? "" : part.getPartName().replace('\\', '/');
                // When there is no slash, lastIndexOf gives -1 and the whole name is kept.
                name = name.substring(name.lastIndexOf('/') + 1);
                if (name.startsWith("style"))
                    contentType = CHART_STYLE_TYPE;
                else if (name.startsWith("colors"))
                    contentType = CHART_COLOR_STYLE_TYPE;
                else if (name.startsWith("drawing"))
                    contentType = CHART_SHAPES_TYPE;
            }
            // Decoded as UTF-8, whatever encoding the part's XML declaration names.
            String xml = new String(part.getBytes(), StandardCharsets.UTF_8);
            if (CHART_STYLE_TYPE.equals(contentType)) {
                // When several parts of one type are present, the last one read wins.
                chartStyle = ChartStyle.createFromXml(xml, ChartStyle.class);
            } else if (CHART_COLOR_STYLE_TYPE.equals(contentType)) {
                colorStyle = ColorStyle.createFromXml(xml, ColorStyle.class);
            } else if (CHART_SHAPES_TYPE.equals(contentType)) {
                try {
                    userShapes = new UserShapes(XmlDocument.parse(xml));
                } catch (TinyException e) {
                    // Unreadable chart XML gives TemplateParseException, but unreadable user
                    // shapes fail with an unchecked exception out of the constructor.
                    throw new IllegalStateException("Could not read the chart's user shapes " + part.getPartName(), e);
                }
            }
        }
    }

    //<editor-fold desc="chart space">

    public DocHeader getDocHeader() {
        return docHeader;
    }

    /** The chart space: what its colors resolve against. */
    public Root getRoot() {
        // A new Root on every call. It reads the chart's fields live, so nothing is copied.
        return new Root();
    }

    /** The c:chartSpace of the chart. */
    public class Root {
        public XmlElement2 getElement() {
            return ndChartSpace;
        }

        /** The theme the chart's scheme colors resolve against (the document's). */
        public Theme getColorMap() {
            return docHeader == null ? null : docHeader.getTheme();
        }
    }

    /** The chart's text properties (c:chartSpace/c:txPr), or null. */
    public TextProperties getTextProperties() {
        return textProperties;
    }

    /** The chart area's shape (c:chartSpace/c:spPr), or null. */
    public ShapeProps getShapeProps() {
        return shapeProps;
    }

    public ChartStyle getChartStyle() {
        return chartStyle;
    }

    /** The chart's color style part, or null when it has none. */
    public ColorStyle getColorStyle() {
        return colorStyle;
    }

    /** A picture the chart refers to (e.g. a picture marker), by its relationship id; null if unknown. */
    public DocHeader.PictData getPicture(String relId) {
        // The map from getCategoryIndexes takes a relationship id to the index of the picture in
        // the document header.
        Map<String, Integer> indexes = model.getCategoryIndexes();
        Integer index = indexes == null ? null : indexes.get(relId);
        if (index == null || docHeader == null)
            return null;
        return docHeader.getPicture(index);
    }

    /**
     * Pixels the rendered chart needs beyond its size. The frame is drawn inside the chart's size,
     * so nothing is added.
     */
    public int getExtraSizePx() {
        return 0;
    }

    public boolean hasRoundedCorners() {
        return roundedCorners;
    }

    private OutlineProps getOutline() {
        return shapeProps == null ? null : shapeProps.getOutlineProps();
    }

    /** Whether the chart area has no frame (its line is noFill). */
    public boolean hasNoBorder() {
        // Reads the XML directly instead of shapeProps. It matches spPr by local name as a direct
        // child of c:chartSpace, so the plot area's spPr is not looked at.
        XmlElement2 ndNoFill = (XmlElement2) ndChartSpace.selectSingleNodeWithNamespace("a", A_NS, "*[local-name()='spPr']/a:ln/a:noFill");
        return ndNoFill != null;
    }

    /** The frame color as six hex digits (RRGGBB). */
    public String getBorderColor() {
        OutlineProps outline = getOutline();
        if (outline != null && outline.getFill() != null && outline.getFill().getColor() != null) {
            // Scheme colors resolve against the document theme when there is one. The mask keeps
            // the low 24 bits and drops alpha: 0xFF4472C4 gives "4472C4".
            int argb = outline.getFill().getColor().toArgb(docHeader == null ? null : docHeader.getTheme());
            return String.format("%06X", argb & 0xffffff);
        }
        return DEFAULT_BORDER_COLOR;
    }

    public int getBorderWidthTwips() {
        OutlineProps outline = getOutline();
        // A width of zero or less counts as unset.
        if (outline != null && outline.getWidthTwips() > 0)
            return outline.getWidthTwips();
        return DEFAULT_BORDER_WIDTH_TWIPS;
    }

    private String srgbFill() {
        XmlElement2 nd = (XmlElement2) ndChartSpace.selectSingleNodeWithNamespace("a", A_NS,
                "*[local-name()='spPr']/a:solidFill/a:srgbClr[not(*)]");
        return nd == null ? null : nd.getAttributeValue("val");
    }

    /** Whether the chart area is filled with a plain RGB color. */
    public boolean hasBackgroundColor() {
        return srgbFill() != null;
    }

    /** The chart area's plain RGB fill as six hex digits. */
    public String getBackgroundColorHex() {
        // The val as written in the XML, with no change of case or length.
        return srgbFill();
    }

    /** The color of the chart area's outer shadow, in renderer ARGB; transparent when it has none. */
    public int getShadowColor() {
        XmlElement2 nd = (XmlElement2) ndChartSpace.selectSingleNodeWithNamespace("a", A_NS,
                "*[local-name()='spPr']/a:effectLst/a:outerShdw/a:srgbClr");
        if (nd == null)
            return ChartColor.TRANSPARENT_ARGB;
        // Six hex digits give a value with a zero top byte, e.g. "808080" gives 0x808080. Child
        // elements of the color (alpha and the like) are not applied, and a val that isn't hex
        // makes parseInt throw.
        return Integer.parseInt(nd.getAttributeValue("val"), 16);
    }

    /** A text body holding the text, in the chart's default text style. */
    public RichTextBody createRichText(String text) {
        TextRunProperties runProps = textProperties == null ? null : textProperties.getRunProperties();
        // runProps is null when the chart has no c:txPr or no run properties in it.
        return RichTextBody.createBodyWithText(text, runProps);
    }

    //</editor-fold>

    //<editor-fold desc="chart">

    /** The chart-type elements of the plot area, as ChartNode. */
    public List<ChartNode> getChartNodes() {
        // The live list, in the same order as getGraphs.
        return chartNodes;
    }

    /** The chart groups: one plot ChartModel per chart-type element, in document order. */
    public List<net.evsavo.chart.chartml.plot.ChartModel> getGraphs() {
        return graphs;
    }

    public boolean hasTitle() {
        return title != null;
    }

    public ChartTitle getTitle() {
        return title;
    }

    public boolean hasLegend() {
        return legend != null;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Whether the legend sets entries of its own (c:legendEntry). */
    public boolean isCustomLegend() {
        return !legendEntries.isEmpty();
    }

    /** The indexes of the legend's own entries. */
    public List<Integer> getLegendEntries() {
        return legendEntries;
    }

    public boolean hasSeriesNames() {
        return seriesNames != null;
    }

    public SeriesNames getSeriesNames() {
        return seriesNames;
    }

    /** The series the template names itself (c:ser/c:tx), by series order. */
    public static class SeriesNames {
        private final Set<Integer> orders;

        SeriesNames(Set<Integer> orders) {
            this.orders = orders;
        }

        public boolean containsSeries(int order) {
            return orders.contains(order);
        }
    }

    public View3D getView3D() {
        return view3D;
    }

    /** Slice style of a doughnut chart; null when the first chart group is not a doughnut. */
    public PieChartProps.SliceStyle getDonutProps() {
        // Only the first chart group is looked at; each call returns a new, default SliceStyle.
        if (!chartNodes.isEmpty() && "doughnutChart".equals(chartNodes.get(0).getChartType()))
            return new PieChartProps.SliceStyle();
        return null;
    }

    public boolean hasUserShapes() {
        return userShapes != null;
    }

    public UserShapes getUserShapes() {
        return userShapes;
    }

    //</editor-fold>

    //<editor-fold desc="plot area">

    public PlotArea getPlotArea() {
        return plotArea;
    }

    public boolean hasPlotAreaLayout() {
        return plotAreaLayout != null && plotAreaLayout.isSet();
    }

    public LayoutOverrides getPlotAreaLayout() {
        return plotAreaLayout;
    }

    public ShapeProps getPlotAreaShape() {
        return plotAreaShape;
    }

    public boolean hasPlotAreaFill() {
        return plotAreaShape != null && plotAreaShape.getFill() != null;
    }

    public BaseFill getPlotAreaFill() {
        return plotAreaShape == null ? null : plotAreaShape.getFill();
    }

    /**
     * The plot area's axes by role. The slots of Axes are by position (bottom, top, left, right);
     * the category axis is horizontal except in horizontal bar charts.
     */
    public static class PlotArea extends AxesRange {

        private final boolean horizontalBars;
        private final LayoutOverrides layout;
        private final boolean hasAxes;

        PlotArea(Axes axes, boolean horizontalBars, LayoutOverrides layout) {
            super(axes);
            this.hasAxes = axes != null;
            this.horizontalBars = horizontalBars;
            this.layout = layout;
        }

        /**
         * Slots are bottom, top, left, right. A column or line chart has its category axis at the
         * bottom (first) and its values on the left (third). Horizontal bars swap them, and the
         * secondary axes swap the second and fourth slots the same way.
         */
        public ChartAxis getPrimaryCategoryAxis() {
            return !hasAxes ? null : horizontalBars ? getThirdAxis() : getFirstAxis();
        }

        public ChartAxis getSecondaryCategoryAxis() {
            return !hasAxes ? null : horizontalBars ? getFourthAxis() : getSecondAxis();
        }

        public ChartAxis getPrimaryValueAxis() {
            return !hasAxes ? null : horizontalBars ? getFirstAxis() : getThirdAxis();
        }

        public ChartAxis getSecondaryValueAxis() {
            return !hasAxes ? null : horizontalBars ? getSecondAxis() : getFourthAxis();
        }

        /** The category axis' minimum, or negative infinity when it sets none. */
        public double getMinX() {
            ChartAxis ax = getPrimaryCategoryAxis();
            // Infinities stand for "no limit", so a caller can clamp against them without a null
            // check.
            return ax != null && ax.hasMin() ? ax.getMin() : Double.NEGATIVE_INFINITY;
        }

        /** The category axis' maximum, or positive infinity when it sets none. */
        public double getMaxX() {
            ChartAxis ax = getPrimaryCategoryAxis();
            return ax != null && ax.hasMax() ? ax.getMax() : Double.POSITIVE_INFINITY;
        }

        private boolean hasLayout() {
            return layout != null && layout.isSet();
        }

        /** Left edge as a fraction of the chart width. */
        public double getLeft() {
            return hasLayout() ? layout.getLeftPercent() : 0;
        }

        public double getTop() {
            return hasLayout() ? layout.getTopPercent() : 0;
        }

        public double getRight() {
            // Right is left plus width, e.g. left 0.1 and width 0.8 give 0.9. Without a layout the
            // plot area spans the whole chart, 0 to 1.
            return hasLayout() ? layout.getLeftPercent() + layout.getWidthPercent() : 1;
        }

        public double getBottom() {
            return hasLayout() ? layout.getTopPercent() + layout.getHeightPercent() : 1;
        }
    }

    //</editor-fold>

    //<editor-fold desc="parts of axes and labels">

    /** Gridlines of an axis (c:majorGridlines / c:minorGridlines). */
    public static class GridlinesElement {

        /** Office default gridline: 0.75 pt, light gray. */
        private static final int DEFAULT_WIDTH_TWIPS = 15;
        /**
         * RGB with a zero top byte, the same light gray as the chart frame default.
         */
        private static final int DEFAULT_COLOR = 0xD9D9D9;

        private final boolean major;
        private ShapeProps shapeProps;

        public GridlinesElement(XmlElement2 ndGridlines, boolean major) {
            this.major = major;
            XmlElement2 ndSpPr = (XmlElement2) ndGridlines.selectSingleNodeWithNamespace("c", C_NS, "c:spPr");
            if (ndSpPr != null)
                shapeProps = ShapeProps.createFromXml(ndSpPr.asXml(), ShapeProps.class);
        }

        public ShapeProps getShapeProps() {
            return shapeProps;
        }

        public int getWidthTwips() {
            OutlineProps ln = shapeProps == null ? null : shapeProps.getOutlineProps();
            // A width of zero or less counts as unset, as for the chart frame.
            return ln != null && ln.getWidthTwips() > 0 ? ln.getWidthTwips() : DEFAULT_WIDTH_TWIPS;
        }

        /** The line color in renderer ARGB (scheme colors against the default theme). */
        public int getColor() {
            OutlineProps ln = shapeProps == null ? null : shapeProps.getOutlineProps();
            if (ln == null || ln.getFill() == null || ln.getFill().getColor() == null)
                return DEFAULT_COLOR;
            // Unlike getBorderColor, the document theme is not used here, even when the chart has
            // one.
            return ln.getFill().getColor().toArgb(null);
        }
    }

    /** A number format (c:numFmt). */
    public static class NumberFormatElement {

        private final String formatCode;
        private final boolean sourceLinked;

        public NumberFormatElement(XmlElement2 ndNumFmt) {
            formatCode = ndNumFmt.getAttributeValue("formatCode");
            String linked = ndNumFmt.getAttributeValue("sourceLinked");
            // Only "1" and "true" count; an absent sourceLinked is false, unlike isTrue, where
            // absence means true.
            sourceLinked = "1".equals(linked) || "true".equals(linked);
        }

        public String getFormatCode() {
            return formatCode;
        }

        public boolean isSourceLinked() {
            return sourceLinked;
        }
    }

    /** The shapes drawn over the chart (the chart drawing part, cdr:relSizeAnchor). */
    public static class UserShapes {

        private final ArrayList<RelSizeAnchor> textBoxes = new ArrayList<RelSizeAnchor>();

        public UserShapes(XmlDocument drawing) {
            // Searches the whole drawing and keeps only relSizeAnchors whose shape holds a text
            // body; pictures, connectors and absSizeAnchors are dropped.
            XmlNodeList anchors = drawing.selectNodesWithNamespace("cdr", CDR_NS, "//cdr:relSizeAnchor[cdr:sp/cdr:txBody]");
            for (Iterator<XmlElement2> it = anchors.iterator(); it.hasNext(); )
                textBoxes.add(new RelSizeAnchor(it.next()));
        }

        public boolean hasTextBoxes() {
            return !textBoxes.isEmpty();
        }

        public ArrayList<RelSizeAnchor> getTextBoxes() {
            // The live list; changes made to it show in later calls.
            return textBoxes;
        }
    }

    //</editor-fold>
}
