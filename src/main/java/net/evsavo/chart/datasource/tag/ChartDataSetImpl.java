/*
 * Builds a chart's data from a chart tag. For each indexed graph select, it runs a for-each
 * iteration over the data node. It then merges the rows into the first existing graph data set
 * with a compatible type and axis sides, or starts a new one. One list for untitled series and one
 * map keyed by series title are passed into every graph data set, so each select's series are
 * recorded in them. After all selects have run, date-based charts sort each graph's series by
 * date. applyChartML later reads the chart XML and copies per-series formatting onto the series,
 * matching XML charts to graphs by compatibility and series by position.
 */
package net.evsavo.chart.datasource.tag;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartModel;
import net.evsavo.chart.chartml.ChartTypeConverter;
import net.evsavo.chart.chartml.chartparts.ChartTitles;
import net.evsavo.chart.datasource.AbstractChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;

/**
 * DataSet subclass for ChartData. It holds one graph data set for each group of compatible graphs in the chart.
 */
class ChartDataSetImpl extends AbstractChartDataSet {

    /**
     * Holds one entry per group of compatible graph selects, in the order each group was first
     * created; getAllSeriesData and the graph search in applyChartML both walk it in this order.
     */
    private List<IGraphDataSet> graphDataSets = new ArrayList<IGraphDataSet>();

    private ArrayList nullSerNameImplList = new ArrayList();       // all nulls must be the same - so even though we don't use it, need it for processSelect.
    /**
     * Maps a series title to the list of series with that title; when a new series is merged into
     * an existing one, GraphDataSetImpl removes it from its title's list.
     */
    private HashMap serNameImplMap = new HashMap();               // only dups if same name.

    /**
     * Titles are set first, then graphs are built. A TagException from the tag or titles is not
     * caught here; ChartDataImpl wraps it with code 22.
     */
    public ChartDataSetImpl(DataSourceNode node, ChartTag tag, DataSourceNode[] nodeStack, Locale locale) throws DataSourceException, TagException {
        setTitles(new ChartTitles(node, nodeStack, tag, locale));

        // Probes graph{0}-select indices from 0 until the first missing one, so graph0 and graph2
        // with no graph1 count as a single select.
        int numGraphSlx = 0;
        while (tag.containsAttribute(ChartTag.indexProperty("graph{0}-select", numGraphSlx)))
            numGraphSlx++;

        // create a graph dataset for each graph...
        for (int graphSelectInd = 0; graphSelectInd < numGraphSlx; graphSelectInd++) {
            // create (and automatically perform logic for) a 'for each' loop to run the select and get the resulting data
            Map map = new HashMap();
            // The iteration variable is named "series", and a datasource entry is added only when
            // the tag names one; otherwise the select runs on the primary data.
            map.put("select", tag.getAttribute(ChartTag.indexProperty("graph{0}-select", graphSelectInd)));
            map.put("var", "series");
            if (tag.getDatasource().length() > 0)
                map.put("datasource", tag.getDatasource());

            ForEachTag forTag;
            try {
                forTag = new ForEachTag(map, false, nodeStack.length + 1, false);
            } catch (TagException te) {
                // Tag problems get code 21, the same code evaluateSelect in ChartDataImpl uses for
                // a TagException.
                throw new DataSourceException(te.getMessage(), te, 21);
            }

            // Declared outside the try so the finally block can close the iterator even when
            // building or merging the graph throws.
            DataSourceIterator itGraphSelect = null;
            try {
                itGraphSelect = node.iterator(forTag, nodeStack);        //ToDo: Use proxy objects so they do first() themselves.

                boolean foundCompatibleGraph = false;
                // Only the first compatible data set receives this select, because the loop breaks
                // on a match.
                for (int i = 0; i < graphDataSets.size(); i++) {
                    if (getGraphDataSet(i).isGraphCompatible(tag, graphSelectInd)) {
                        foundCompatibleGraph = true;
                        getGraphDataSet(i).processSelect(
                                itGraphSelect, graphSelectInd, nodeStack, nullSerNameImplList, serNameImplMap, locale);
                        break;
                    }
                }

                // The GraphDataSetImpl constructor calls processSelect itself, so the new data set
                // already holds this select's series when it is added.
                if (!foundCompatibleGraph) {
                    graphDataSets.add(new GraphDataSetImpl(
                            tag, itGraphSelect, graphSelectInd, nodeStack, nullSerNameImplList, serNameImplMap, locale));
                }
            } finally {
                // Stays null only when node.iterator threw, in which case there is nothing to
                // close.
                if (itGraphSelect != null)
                    itGraphSelect.close();
            }
            node.getIterator();
        }

        // Sorting waits until every select has been merged, so points added to a series by later
        // selects are sorted too.
        if (tag.isDateBased()) {
            for (int i = 0; i < graphDataSets.size(); i++) {
                getGraphDataSet(i).sortDates();
            }
        }
    }

    /**
     * The cast holds because the constructor only ever adds GraphDataSetImpl instances to
     * graphDataSets.
     */
    public GraphDataSetImpl getGraphDataSet(int index) {
        return (GraphDataSetImpl) graphDataSets.get(index);
    }

    @Override
    public List<IChartSeries> getAllSeriesData() {
        // Flattens the series graph by graph: all series of graph 0 come first, in their own
        // order, then those of graph 1, and so on.
        List<IChartSeries> ret = new ArrayList<IChartSeries>();
        for (int i = 0; i < graphDataSets.size(); i++) {
            Iterator serieses = graphDataSets.get(i).getSeries().iterator();
            while (serieses.hasNext())
                ret.add((IChartSeries) serieses.next());
        }
        return ret;
    }

    /**
     * Merge in any additional properties encoded in the ChartML document.
     * These are not contained in the IChartSeries objects or the IChartSeries datasets,
     * so we need to parse from the .xml document. The properties of each series element
     * are set on the series of the matching graph at the same position.
     * @param chart     the chart whose XML is read.
     * @param docHdr    the document header, used to resolve scheme colors.
     * @throws DataSourceException if no graph matches a chart in the XML.
     */
    @Override
    public void applyChartML(ChartModel chart, DocHeader docHdr) throws DataSourceException {
        XmlDocument docChartML = null;
        try {
            // The string from chart.getName() is parsed as the ChartML XML text, encoded as UTF-8
            // bytes for the parser.
            docChartML = XmlDocument.parse(new ByteArrayInputStream(chart.getName().getBytes("UTF8")));
        } catch (TinyException e) {
            // A parse failure is logged and then rethrown, since the XML is needed below.
            DebugException2.breakIfDebug();
            final String errorMessage = "Could not load chart XML to set series colors in chart data set. (XML exception.)";
            ChartDataImpl.log.warn(errorMessage, e);
            throw new EvsavoRuntimeException(errorMessage, e);
        } catch (UnsupportedEncodingException e) {
            DebugException2.breakIfDebug();
            // Every Java platform must support UTF-8, so this branch is not expected to run in
            // practice.
            final String errorMessage = "Could not load chart XML to set series colors in chart data set. (Encoding exception.)";
            ChartDataImpl.log.warn(errorMessage, e);
            throw new EvsavoRuntimeException(errorMessage, e);
        }

        // The prefix c is bound to the DrawingML chart namespace, and the plotArea element holds
        // one child per plotted chart type.
        XmlElement2 ndPlotArea = (XmlElement2) docChartML.selectSingleNodeWithNamespace(
                "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:plotArea");
        // Picks every plotArea child whose local name contains "Chart", such as c:barChart or
        // c:lineChart. Axis elements such as c:valAx or c:catAx do not match.
        XmlNodeList ndlsChart = ndPlotArea.selectNodesWithNamespace(
                "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[contains(local-name(),'Chart')]");
        for (Iterator itChart = ndlsChart.iterator(); itChart.hasNext(); ) {
            // find the GraphDataSetImpl for this XmlElement2.chart.
            XmlElement2 ndChart = (XmlElement2) itChart.next();

            GraphDataSetImpl graph = null;
            String[] ndFullType;
            try {
                ndFullType = ChartTypeConverter.resolveTypeParts(ndChart);
            } catch (ChartTypeConverter.ChartTypeException e) {
                throw new EvsavoRuntimeException("Error applying chartml.", e);
            }
            // Takes the first graph whose base type, subtype and value and category axis sides are
            // compatible with this XML chart. Two XML charts can therefore map to the same graph.
            for (int gdsi = 0; gdsi < graphDataSets.size(); gdsi++) {
                String ndYAxSide = ChartXmlSupport.getValueAxisSide(ndPlotArea, ndChart);
                String ndXAxSide = ChartXmlSupport.getCategoryAxisSide(ndPlotArea, ndChart);
                GraphDataSetImpl _graph = getGraphDataSet(gdsi);
                if (ChartTag.isGraphCompatible(_graph.baseType, _graph.subtype, _graph.yAxSide, _graph.xAxSide,
                        ndFullType[0], ndFullType[1], ndYAxSide, ndXAxSide)) {
                    graph = _graph;
                    break;
                }
            }

            // Code 22 is used here, unlike the runtime exceptions thrown for parse failures above.
            if (graph == null)
                throw new DataSourceException("Can not find chart in template to match dataset of type " + ndFullType[0] + ":" + ndFullType[1], 22);
            // find the ChartSeriesImpl's for this XmlElement2.chart.
            XmlNodeList ndlsSer = ndChart.selectNodesWithNamespace(
                    "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser");
            // Series are matched by position: the nth c:ser in this XML chart formats the nth
            // series of the matched graph.
            int indexSeries = 0;
            for (Iterator itSer = ndlsSer.iterator(); itSer.hasNext(); ) {
                XmlElement2 ndSer = (XmlElement2) itSer.next();

                // Null means the XML gave no value. The line stays on unless a:ln contains
                // a:noFill, and the point colour list stays empty when no c:dPt has a solid RGB
                // fill.
                String sBrdrClr = null;
                String sDash = null;
                boolean isLineOn = true;
                String sLineWeight = null;
                String sSmoothProp = null;
                ArrayList ptColors = new ArrayList();
                String sFillClr = null;

                XmlElement2 ndSpPr = (XmlElement2) ndSer.selectSingleNodeWithNamespace(
                        "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                if (ndSpPr != null) {

                    // The fill colour is kept as the raw srgbClr val text; it is not converted
                    // here.
                    XmlElement2 ndFillClr = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace(
                            "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (ndFillClr != null)
                        sFillClr = ndFillClr.getAttributeValue("val");

                    XmlElement2 ndLn = (XmlElement2) ndSpPr.selectSingleNodeWithNamespace(
                            "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
                    if (ndLn != null) {
                        // The line weight is kept as the raw w attribute text, with no unit
                        // conversion.
                        if (ndLn.hasAttribute("w"))
                            sLineWeight = ndLn.getAttributeValue("w");

                        XmlElement2 ndLnNoFill = (XmlElement2) ndLn.selectSingleNodeWithNamespace(
                                "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
                        if (ndLnNoFill != null)
                            isLineOn = false;

                        XmlElement2 ndBorderClr = (XmlElement2) ndLn.selectSingleNodeWithNamespace(
                                "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                        // A direct RGB border colour takes precedence, and the theme is consulted
                        // only when no srgbClr is present under a:ln.
                        if (ndBorderClr != 
                                null) {
                            sBrdrClr = ndBorderClr.getAttributeValue("val");
                        } else {
                            ndBorderClr = (XmlElement2) ndLn.selectSingleNodeWithNamespace(
                                    "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:schemeClr");
                            // A scheme colour is resolved through the document header's theme, so
                            // docHdr must have a theme whenever a series border uses schemeClr.
                            if (ndBorderClr != null) {
                                // found a scheme Color. We need to load up the theme to get its value.
                                RgbColor clr = docHdr.getTheme().getColor(ndBorderClr.getAttributeValue("val"));
                                // and if there is any lumod, we need to apply that to the color.
                                final XmlElement2 lumMod = (XmlElement2) ndBorderClr.selectSingleNodeWithNamespace(
                                        "a", "http://schemas.openxmlformats.org/drawingml/2006/main",
                                        "a:lumMod");
                                // The lumMod val is parsed as an int and passed straight to
                                // modulateLightness; for example, val "75000" passes 75000.
                                if (lumMod != null) {
                                    HSLColor hslclr = new HSLColor(clr);
                                    hslclr.modulateLightness(Integer.parseInt(lumMod.getAttributeValue("val")));
                                    clr = hslclr.toRgbColor();
                                }
                                // finally, set the border color as the real color - not the scheme.
                                sBrdrClr = clr.toHexString();
                            }
                        }

                        XmlElement2 ndPrstDash = (XmlElement2) ndLn.selectSingleNodeWithNamespace(
                                "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
                        if (ndPrstDash != null)
                            sDash = ndPrstDash.getAttributeValue("val");
                    }
                }

                XmlElement2 ndSmooth = (XmlElement2) ndSer.selectSingleNodeWithNamespace(
                        "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:smooth");
                if (ndSmooth != null)
                    sSmoothProp = ndSmooth.getAttributeValue("val");

                XmlNodeList ndlsDPt = ndSer.selectNodesWithNamespace(
                        "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dPt");
                for (Iterator itDPt = ndlsDPt.iterator(); itDPt.hasNext(); ) {
                    XmlElement2 ndDPt = (XmlElement2) itDPt.next();

                    XmlElement2 ndPtIdx = (XmlElement2) ndDPt.selectSingleNodeWithNamespace(
                            "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
                    // Each point's index comes from its c:idx val and is paired with its colour
                    // below.
                    Integer ptInd = new Integer(ndPtIdx.getAttributeValue("val"));

                    XmlElement2 ndDPtSpPr = (XmlElement2) ndDPt.selectSingleNodeWithNamespace(
                            "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (ndDPtSpPr != null) {
                        XmlElement2 ndDptSolidFillClr = (XmlElement2) ndDPtSpPr.selectSingleNodeWithNamespace(
                                "a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                        if (ndDptSolidFillClr != null) {
                            // The colour is parsed as hexadecimal; for example, "FF0000" becomes
                            // 16711680. Each entry is an Object[] holding the index and the
                            // colour.
                            Integer color = Integer.parseInt(ndDptSolidFillClr.getAttributeValue("val"), 16);
                            ptColors.add(new Object[]{ptInd, color});
                        }
                    }
                }

                XmlElement2 ndOrder = (XmlElement2) ndSer.selectSingleNodeWithNamespace(
                        "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:order");
                // Order defaults to 0 when c:order is missing or has no val attribute.
                int order = 0;
                if (ndOrder != null) {
                    if (ndOrder.hasAttribute("val"))
                        order = Integer.valueOf(ndOrder.getAttributeValue("val")).intValue();
                }

                // XML series beyond the graph's series count are read but not applied.
                if (indexSeries < graph.series.size()) {
                    ChartSeriesImpl ser = (ChartSeriesImpl) graph.series.get(indexSeries);
                    ser.fillColor = sFillClr;

                    ser.borderColor = sBrdrClr;
                    ser.dash = sDash;
                    ser.lineOn = isLineOn;
                    ser.lineWeight = sLineWeight;
                    ser.smoothProp = sSmoothProp;
                    ser.order = order;
                    // These fields overwrite any earlier values, so a series matched twice keeps
                    // the formatting from the later XML chart.
                    ser.setPointColors(ptColors);
                }

                // The index advances for every c:ser, including ones that were skipped, so
                // positions stay aligned with the XML.
                indexSeries++;
            }
        }
    }

    @Override
    public List<IGraphDataSet> graphs() {
        // Returns the live list rather than a copy, so callers that change it change this data
        // set.
        return graphDataSets;
    }

    @Override
    public void close() {
        // Closing is delegated to each graph data set in list order.
        for (int ind = 0; ind < graphDataSets.size(); ind++)
            graphDataSets.get(ind).close();
    }
}
