/*
 * Reads the data and look of each series in a DrawingML chart part into a StandardChartDataSet,
 * which is stored back on the chart element. loadChartData parses the chart XML and walks each
 * chart group under the plot area. For each c:ser it gathers the name, colours, line, marker
 * picture, smoothing, data-point shape props and the category, value and bubble-size coordinates.
 * Coordinates come either from literal c:numLit/c:strLit points or, for references, from the
 * chart's worksheet table or the reference's cache. With literal writing on, each reference is
 * replaced by a literal holding the values just read, and the rewritten XML is put back on the
 * chart. linkChartTable attaches the worksheet table that reference reading and series-name lookup
 * use; when the chart has no table, those readers fall back to cached values.
 */
package net.evsavo.chart.datasource.standard;

import com.itextpdf.text.BadElementException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.ChartXmlSupport;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartTypeConverter;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.BinaryPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.SpreadsheetRefs;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ProcessReport;

public class ChartDataLoader
{
    private ProcessReport report;
    /**
     * Supplies the header picture table for marker images and the body walked by linkChartTable;
     * when it is null, linkChartTable returns without doing anything.
     */
    private Document document;
    private static HashMap<String, String> namespaces;
    private static Log log = Log.getLogger(ChartDataLoader.class);

    static {
        // Maps the four prefixes that appear in chart XML to their namespace URIs, filled once
        // when the class loads.
        ChartDataLoader.namespaces = new HashMap<String, String>();
        ChartDataLoader.namespaces.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        ChartDataLoader.namespaces.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
        ChartDataLoader.namespaces.put("c16r2", "http://schemas.microsoft.com/office/drawing/2015/06/chart");
        ChartDataLoader.namespaces.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    }

    public ChartDataLoader(final ProcessReport report, final Document document) {
        super();
        this.report = report;
        this.document = document;
    }
    public void loadChartData(final ElementChartBase chart, final boolean buildData, final boolean writeAsLiteral) throws TemplateParseException {
        if (!buildData && !writeAsLiteral) {
            return; // Nothing is requested.
        }
        DebugException2.breakIf(writeAsLiteral);
        try {
            final XmlDocument chartXml = XmlDocument.parse(chart.getChartXml());
            final XmlElement2 chartTitleTextElem = (XmlElement2)chartXml.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:title/c:tx");
            String chartTitle = null;
            if (chartTitleTextElem != null) {
                chartTitle = ChartXmlSupport.extractText(chartTitleTextElem);
            }
            final XmlElement2 elemPlot = (XmlElement2)chartXml.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:plotArea");
            // Each element found becomes one StandardGraphDataSet, in the order the search returns
            // them; elemPlot is also the root for the axis lookups below.
            final List<ChartXmlSupport.ExistingChart> chartNodes = ChartXmlSupport.findExistingCharts(elemPlot, (ArrayList)null);
            final List<StandardGraphDataSet> graphs = new ArrayList<StandardGraphDataSet>();
            // Series ids are numbered across all chart groups, not per group, so two groups of
            // three series each get ids 0 to 5.
            int iSerId = 0;
            for (final ChartXmlSupport.ExistingChart chartNode : chartNodes) {
                final XmlElement2 elemChart = chartNode.getElement();
                final String axisSide = ChartXmlSupport.getValueAxisSide(elemPlot, elemChart);
                final String xAxSide = ChartXmlSupport.getCategoryAxisSide(elemPlot, elemChart);
                // axisIds and axisPropNodes are filled in parallel in the order of the group's
                // c:axId children; further down, the first entry serves category data and the
                // second serves value data.
                final XmlNodeList ndlsAxId = elemChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId");
                final ArrayList<XmlElement2> axisPropNodes = new ArrayList<XmlElement2>();
                final ArrayList<String> axisIds = new ArrayList<String>();
                Iterator axIdIt = ndlsAxId.iterator();
                while (axIdIt.hasNext()) {
                    final XmlElement2 ndAxId = (XmlElement2)axIdIt.next();
                    final String axId = ndAxId.getAttributeValue("val");
                    axisIds.add(axId);
                    // Picks the plot-area child whose c:axId matches and that has a c:axPos; a
                    // null result is still added so the list stays index-aligned with axisIds.
                    final XmlElement2 ndAx = (XmlElement2)elemPlot.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./*[c:axId/@val='" + axId + "' and c:axPos]");
                    axisPropNodes.add(ndAx);
                }
                final XmlNodeList serList = elemChart.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:ser");
                final List<IChartSeries> seriesList = new ArrayList<IChartSeries>();
                for (Iterator serIter = serList.iterator(); serIter.hasNext(); ) {
                    final XmlElement2 seriesElem = (XmlElement2)serIter.next();
                    // Post-increment, so the first series gets "0" and the counter moves on for
                    // the next one.
                    final String serId = String.valueOf(iSerId++);
                    final String serTitle = readSeriesName(seriesElem, chart.getWorksheetTable());
                    String serFillClr = null;
                    String serBorderClr = null;
                    String serDash = null;
                    // Line and marker start out on: a:ln/a:noFill turns the line off, and a marker
                    // symbol of none turns the marker off.
                    boolean serLineOn = true;
                    String serLineWeight = null;
                    String serSmoothProp = null;
                    boolean serLineMarkerOn = true;
                    // shapeProps and serSymbol stay null unless c:spPr, c:dPt or a picture marker
                    // supplies them.
                    ShapeProps shapeProps = null;
                    byte[] serSymbol = null;
                    final XmlElement2 spPr = (XmlElement2)seriesElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (spPr != null) {
                        // The whole series c:spPr is kept as ShapeProps; it is replaced further
                        // down if the series has any c:dPt entries.
                        shapeProps = ShapeProps.createFromXml(spPr.asXml(), ShapeProps.class);
                        XmlElement2 ndFillClr = (XmlElement2)spPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                        if (ndFillClr != null) {
                            // Only an sRGB solid fill is read, so any other fill kind leaves
                            // serFillClr null.
                            serFillClr = ndFillClr.getAttributeValue("val");
                        }
                        final XmlElement2 ndLn = (XmlElement2)spPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
                        if (ndLn != null) {
                            if (ndLn.hasAttribute("w")) {
                                // The width is kept as the raw attribute text, with no unit
                                // conversion.
                                serLineWeight = ndLn.getAttributeValue("w");
                            }
                            XmlElement2 ndLnNoFill = (XmlElement2)ndLn.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
                            if (ndLnNoFill != null) {
                                serLineOn = false;
                            }
                            XmlElement2 ndLnClr = (XmlElement2)ndLn.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                            if (ndLnClr != null) {
                                // The line's own colour becomes the border colour and stays
                                // separate from the fill colour read above.
                                serBorderClr = ndLnClr.getAttributeValue("val");
                            }
                            XmlElement2 ndPrstDash = (XmlElement2)ndLn.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
                            if (ndPrstDash != null) {
                                serDash = ndPrstDash.getAttributeValue("val");
                            }
                        }
                    }
                    final XmlElement2 ndMarker = (XmlElement2)seriesElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
                    if (ndMarker != null) {
                        // A marker with no c:symbol counts as square, so its marker stays on.
                        String symbolType = "square";
                        XmlElement2 ndSymbol = (XmlElement2)ndMarker.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
                        if (ndSymbol != null) {
                            symbolType = ndSymbol.getAttributeValue("val");
                        }
                        serLineMarkerOn = !symbolType.equals("none");
                        XmlElement2 ndMkrSpPr = (XmlElement2)ndMarker.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                        if (ndMkrSpPr != null) {
                            // For a picture marker, the image bytes are found through the chart's
                            // relationship part instead of a fill colour being read.
                            if ("picture".equals(symbolType)) {
                                XmlElement2 ndBlipFill = (XmlElement2)ndMkrSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill");
                                XmlElement2 ndBlip = (XmlElement2)ndBlipFill.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blip");
                                // The r:embed attribute holds the relationship id that leads to
                                // the image.
                                String blipRelID = ndBlip.getAttributeValue("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                                XmlDocument docChartRels;
                                try {
                                    // The relationship XML is held as a string, so it is encoded
                                    // to UTF-8 bytes for parsing; any parse failure is wrapped
                                    // unchecked.
                                    docChartRels = XmlDocument.parse(new ByteArrayInputStream(chart.getRelsXml().getBytes("UTF8")));
                                }
                                catch (Exception parseError) {
                                    throw new RuntimeException(parseError);
                                }
                                XmlElement2 ndRelationship = (XmlElement2)docChartRels.selectSingleNodeWithNamespace("r", "http://schemas.openxmlformats.org/package/2006/relationships", "//r:Relationship[@Id = '" + blipRelID + "']");
                                String target = FileUtils2.toBackslashes(ndRelationship.getAttributeValue("Target"));
                                // A relative target ..\media\img1.png loses its two leading dots
                                // and becomes \media\img1.png, which then matches as a substring
                                // of a part name such as \parts\media\img1.png after that name is
                                // also turned to backslashes.
                                if (target.startsWith("..\\")) {
                                    target = target.substring(2);
                                }
                                // Every chart part is checked and the loop does not stop at a
                                // match, so the last part whose name contains the target supplies
                                // the bytes.
                                for (final BinaryPart entry : chart.getSeries()) {
                                    DebugException2.breakIfDebug();
                                    final String path = FileUtils2.toBackslashes(entry.getPartName());
                                    if (StringUtils.strContains(path, target)) {
                                        DebugException2.breakIfDebug();
                                        serSymbol = entry.getBytes();
                                    }
                                    else {
                                        DebugException2.breakIfDebug();
                                    }
                                }
                                if (serSymbol == null) { // Not among the chart's parts, look it up in the document's pictures by file name
                                    // Only the file name goes to the header lookup, so
                                    // \media\img1.png is searched for as img1.png.
                                    final String name = new File(target).getName();
                                    final DocHeader.PictData pict = document.getHeader().findPictureByTarget(name);
                                    if (pict != null) {
                                        serSymbol = pict.getData();
                                    }
                                }
                            }
                            else {
                                // For any non-picture marker, a solid sRGB fill on the marker
                                // overrides the series fill colour read from c:spPr above.
                                final XmlElement2 ndFillClr2 = (XmlElement2)ndMkrSpPr.selectSingleNodeWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                                if (ndFillClr2 != null) {
                                    serFillClr = ndFillClr2.getAttributeValue("val");
                                }
                            }
                        }
                    }
                    final XmlElement2 ndSmooth = (XmlElement2)seriesElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:smooth");
                    if (ndSmooth != null) {
                        // Smoothing is passed on as the raw val text, or as null when the series
                        // has no c:smooth.
                        serSmoothProp = ndSmooth.getAttributeValue("val");
                    }
                    final XmlNodeList ndlsDPt = seriesElem.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:dPt");
                    // When any c:dPt exists, the series-level ShapeProps is dropped and a fresh
                    // one collects each point's c:spPr in document order; points without c:spPr
                    // add nothing.
                    if (ndlsDPt != null && ndlsDPt.size() > 0) {
                        shapeProps = new ShapeProps();
                        final Iterator itDPt = ndlsDPt.iterator();
                        while (itDPt.hasNext()) {
                            final XmlElement2 ndDPt = (XmlElement2)itDPt.next();
                            XmlElement2 ndSpPr = (XmlElement2)ndDPt.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                            if (ndSpPr != null) {
                                shapeProps.add(ndSpPr);
                            }
                        }
                    }
                    // Children are walked in document order; cat/xVal, val/yVal and bubbleSize
                    // choose the target list, and every other child is skipped.
                    final XmlNodeList serChildren = seriesElem.getElements();
                    ArrayList<AxisValue> catValues = new ArrayList<AxisValue>();
                    ArrayList<AxisValue> valValues = new ArrayList<AxisValue>();
                    ArrayList<AxisValue> bubbleSizeValues = new ArrayList<AxisValue>();
                    // Each type stays -1 when the series has no child of that kind; a missing
                    // category kind therefore pairs -1 with the index-based x values built below.
                    int catAxValType = -1;
                    int valAxValType = -1;
                    int bubbleSizeValType = -1;
                    // Counts only recognised coordinate children and is passed to
                    // readLiteralValues.
                    int coordInd = 0;
                    for (final Iterator serChildIter = serChildren.iterator(); serChildIter.hasNext(); ) {
                        final XmlElement2 axisElem = (XmlElement2)serChildIter.next();
                        ArrayList<AxisValue> axisToLoad = null;
                        XmlElement2 axisPropNode = null;
                        if (axisElem.getName().equals("cat") || axisElem.getName().equals("xVal")) {
                            axisToLoad = catValues;
                            // Category data is tied to the group's first axis and value data to
                            // its second; bubble sizes get no axis node.
                            if (axisPropNodes.size() > 0) {
                                axisPropNode = axisPropNodes.get(0);
                            }
                        }
                        else if (axisElem.getName().equals("val") || axisElem.getName().equals("yVal")) {
                            axisToLoad = valValues;
                            if (axisPropNodes.size() > 0) {
                                axisPropNode = axisPropNodes.get(1);
                            }
                        }
                        else if (axisElem.getName().equals("bubbleSize")) {
                            axisToLoad = bubbleSizeValues;
                        }
                        else {
                            continue;
                        }
                        // The first child element decides the storage kind: numLit and strLit hold
                        // inline points, and anything else, such as numRef or strRef, is read as a
                        // reference; the coordinate element is expected to have at least one child
                        // element.
                        final XmlElement2 numStrElem = axisElem.getElements().iterator().next();
                        final String axisType = numStrElem.getName();
                        String coordType;
                        if (axisType.equals("numLit") || axisType.equals("strLit")) {
                            // graphs.size() is the index this group's graph will have once it is
                            // added.
                            coordType = readLiteralValues(axisElem, axisToLoad, axisPropNode, graphs.size(), coordInd);
                        }
                        else {
                            coordType = readReferenceValues(axisElem, axisToLoad, chart.getWorksheetTable());
                            // Only referenced data is rewritten, because literals are already in
                            // the form writeLiteralCache produces.
                            if (writeAsLiteral) {
                                writeLiteralCache(axisElem, numStrElem, axisToLoad);
                            }
                        }
                        // The three lists are distinct objects, so an identity check tells which
                        // one this child filled.
                        if (axisToLoad == catValues) {
                            // If a series has more than one child of the same kind, the type of
                            // the last one is kept.
                            catAxValType = ElementChartBase.dataTypeOf(coordType);
                        }
                        else if (axisToLoad == valValues) {
                            valAxValType = ElementChartBase.dataTypeOf(coordType);
                        }
                        else if (axisToLoad == bubbleSizeValues) {
                            bubbleSizeValType = ElementChartBase.dataTypeOf(coordType);
                        }
                        ++coordInd;
                    }
                    final List<StandardChartPlotPoint> plotPoints = new ArrayList<StandardChartPlotPoint>();
                    // Without categories, each point's x is its zero-based position, so values 5,
                    // 7, 9 plot as (0,5), (1,7), (2,9).
                    final boolean useCatVals = catValues.size() > 0;
                    // Points follow the value list, and the category and bubble-size lists are
                    // read at the same index, so any non-empty one of them must be at least as
                    // long as the value list.
                    for (int index = 0; index < valValues.size(); ++index) {
                        final Object valVal = valValues.get(index).value;
                        // Null and empty values are skipped but the index still advances, so later
                        // points keep their own categories: values 5, "", 9 with categories A, B,
                        // C give (A,5) and (C,9).
                        if (valVal != null) {
                            if (!valVal.equals("")) {
                                final Object catVal = useCatVals ? catValues.get(index).value : new Integer(index);
                                StandardChartPlotPoint plotPoint = null;
                                if (bubbleSizeValues.size() < 1) {
                                    plotPoint = new StandardChartPlotPoint(new CoordinateValue(catAxValType, catVal), new CoordinateValue(valAxValType, valVal));
                                }
                                else {
                                    // Bubble sizes must be numeric here; each is cast to Number
                                    // and stored as a Double.
                                    final Number bsVal = (Number)bubbleSizeValues.get(index).value;
                                    plotPoint = new StandardChartPlotPoint(new CoordinateValue(catAxValType, catVal), new CoordinateValue(valAxValType, valVal), new CoordinateValue(bubbleSizeValType, Double.valueOf(bsVal.doubleValue())));
                                }
                                plotPoints.add(plotPoint);
                            }
                        }
                    }
                    final XmlElement2 ndOrder = (XmlElement2)seriesElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:order");
                    // Order defaults to 0 when c:order or its val is missing; a non-integer val
                    // throws NumberFormatException.
                    int order = 0;
                    if (ndOrder != null && ndOrder.hasAttribute("val")) {
                        order = Integer.valueOf(ndOrder.getAttributeValue("val"));
                    }
                    final StandardChartSeries series = new StandardChartSeries(axisSide, serTitle, serFillClr, serBorderClr, serDash, serLineOn, serLineWeight, serSmoothProp, serLineMarkerOn, serSymbol, serId, plotPoints, shapeProps, order);
                    seriesList.add(series);
                }
                String[] graphFullType = null;
                try {
                    // The first two entries of the resolved type are passed to
                    // StandardGraphDataSet.
                    graphFullType = ChartTypeConverter.resolveTypeParts(elemChart);
                }
                catch (ChartTypeConverter.ChartTypeException ex) {
                    throw new TemplateParseException("Could not get chart-tag graph type of chartml chart while updating native chart.", ex, 2);
                }
                // The graph carries both axis sides and the axis ids in c:axId order.
                final StandardGraphDataSet graph = new StandardGraphDataSet(graphFullType[0], graphFullType[1], axisSide, xAxSide, seriesList, axisIds);
                graphs.add(graph);
            }
            // Graphs keep the order in which their chart groups were found.
            final StandardChartDataSet chartData = new StandardChartDataSet(graphs);
            // Three axis queries in fixed order for positions b, l and r (bottom, left, right),
            // each taking the first category, date or value axis at that position; a top axis is
            // not read.
            final String[] xpath = { "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='b')]", "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]", "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='r')]" };
            final String[] axisTitles = new String[3];
            for (int axInd = 0; axInd < xpath.length; ++axInd) {
                axisTitles[axInd] = null;
                final XmlElement2 axisElement = (XmlElement2)chartXml.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", xpath[axInd]);
                if (axisElement != null) {
                    final XmlElement2 element = (XmlElement2)axisElement.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title/c:tx");
                    if (element != null) {
                        final String s = ChartXmlSupport.extractText(element);
                        // An empty extracted title leaves this entry null.
                        if (s.length() > 0) {
                            axisTitles[axInd] = s;
                        }
                        else {
                            DebugException2.breakIfDebug();
                        }
                    }
                    else if (axisElement.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title") != null) {
                        // A c:title with no c:tx child gets the fixed text "Axis Title".
                        axisTitles[axInd] = "Axis Title";
                    }
                }
            }
            // Title order is chart, bottom, left, right, and any of them may be null.
            chartData.setTitles(new net.evsavo.chart.chartml.chartparts.ChartTitles(new String[] { chartTitle, axisTitles[0], axisTitles[1], axisTitles[2] }));
            chart.setChartData(chartData);
            if (writeAsLiteral) {
                // Only in literal mode is the XML written back, now holding the literals added by
                // writeLiteralCache; otherwise the parsed document is dropped after reading.
                chart.setChartXml(chartXml.toXmlString(false));
            }
        }
        catch (TinyException xmlError) {
            // XML and element errors are rethrown unchecked, with the original kept as the cause.
            throw new RuntimeException(xmlError.getMessage(), xmlError);
        }
        catch (BadElementException badElement) {
            throw new RuntimeException(badElement.getMessage(), badElement);
        }
    }

    /**
     * Replaces a c:numRef or c:strRef under catOrValElem with a matching c:numLit or c:strLit that
     * lists values by position, so the chart no longer needs the referenced cells; values must
     * hold AxisValue entries, and their text, not the typed value, is written.
     */
    private static void writeLiteralCache(final XmlElement2 catOrValElem, final XmlElement2 numStrRefElem, final ArrayList values) {
        DebugException2.breakIfDebug();
        // The reference is detached first, but its subtree is still searched below for a format
        // code to carry over.
        numStrRefElem.detach();
        String elemName = numStrRefElem.getName();
        // numRef becomes numLit and strRef becomes strLit by swapping Ref for Lit in the name.
        elemName = StringUtils.replace(elemName, "Ref", "Lit");
        final XmlElement2 numStrLitElem = catOrValElem.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:" + elemName);
        final XmlElement2 formatCode = (XmlElement2)numStrRefElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numCache/c:formatCode");
        // Only a numCache format code is moved across; when none exists, the literal gets just the
        // count and the points.
        if (formatCode != null) {
            formatCode.detach();
            numStrLitElem.appendChild(formatCode);
        }
        // ptCount is the number of values and each c:pt idx is its zero-based position, so three
        // values give idx 0, 1 and 2 with no gaps, even where a value's text is empty.
        numStrLitElem.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ptCount").addAttributeChecked("val", Integer.toString(values.size()));
        for (int index = 0; index < values.size(); ++index) {
            final String val = ((AxisValue)values.get(index)).text;
            numStrLitElem.addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pt").addAttributeChecked("idx", Integer.toString(index)).addElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v").setText(val);
        }
    }

    /**
     * Appends one AxisValue per c:pt of the numLit or strLit child and returns the type of the
     * last point: date, number or category; with no points it returns null.
     */
    private static String readLiteralValues(final XmlElement2 axisElem, final ArrayList axisValues, final XmlElement2 axisPropNode, final int graphInd, final int coordInd) {
        DebugException2.breakIfDebug();
        String coordType = null;
        boolean isNumOrDate = true;
        XmlElement2 valTypeElem = (XmlElement2)axisElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numLit");
        // When there is no c:numLit, the literal is read from c:strLit and every point is kept as
        // text.
        if (valTypeElem == null) {
            isNumOrDate = false;
            valTypeElem = (XmlElement2)axisElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strLit");
        }
        // Points are read in document order without looking at their idx, so values fill list
        // positions 0, 1, 2 even if the idx values skip numbers.
        final XmlNodeList ptElems = valTypeElem.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:pt");
        for (Iterator ptIter = ptElems.iterator(); ptIter.hasNext(); ) {
            final XmlElement2 ptElem = (XmlElement2)ptIter.next();
            final XmlElement2 valElem = (XmlElement2)ptElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:v");
            final String sVal = valElem.getText();
            if (isNumOrDate) {
                // A numeric literal counts as a date when the axis is a date axis, when it is a
                // category axis whose numFmt formatCode is set and lacks "general", or when the
                // literal's own formatCode lacks "general"; the checks ignore case, so "General"
                // means number and "mm-dd-yy" means date.
                boolean isDate = axisPropNode != null && "dateAx".equals(axisPropNode.getName());
                if (!isDate && axisPropNode != null && "catAx".equals(axisPropNode.getName())) {
                    final XmlElement2 ndCatAxNumFmt = (XmlElement2)axisPropNode.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
                    if (ndCatAxNumFmt != null) {
                        final String catAxFmtCode = ndCatAxNumFmt.getAttributeValue("formatCode");
                        isDate = (catAxFmtCode != null && !StringUtils.strContains(catAxFmtCode.toLowerCase(), "general"));
                    }
                }
                if (!isDate) {
                    final XmlElement2 formatCodeElem = (XmlElement2)valTypeElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:formatCode");
                    if (formatCodeElem != null && formatCodeElem.getText() != null && !StringUtils.strContains(formatCodeElem.getText().toLowerCase(), "general")) {
                        isDate = true;
                    }
                }
                if (isDate) {
                    // Dates arrive as Excel serial numbers, so the text is parsed as a double
                    // before conversion; non-numeric text throws NumberFormatException.
                    final Double cvDouble = Double.valueOf(sVal);
                    final EvsavoDateTime cvDate = EvsavoDateTime.fromExcelDatetime(cvDouble, true);
                    axisValues.add(new AxisValue(sVal, cvDate));
                    coordType = "date";
                }
                else {
                    final Double cvDouble = Double.valueOf(sVal);
                    axisValues.add(new AxisValue(sVal, cvDouble));
                    coordType = "number";
                }
            }
            else {
                final AxisValue value = new AxisValue(sVal, sVal);
                axisValues.add(value);
                coordType = "category";
            }
        }
        return coordType;
    }

    /**
     * Resolves a series name by trying, in order, a literal c:tx/c:v, then the first cached string
     * when no table is given, then the first cell of the c:f range read from the table; returns
     * null when c:tx has neither form.
     */
    private static String readSeriesName(final XmlElement2 serElem, final ElementTable table) {
        final XmlElement2 serTextRef = (XmlElement2)serElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tx/c:strRef");
        if (serTextRef == null) {
            final XmlElement2 serTexV = (XmlElement2)serElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:v");
            if (serTexV == null) {
                return null;
            }
            return serTexV.getText();
        }
        else {
            if (table == null) {
                // No worksheet data, use the cached name.
                final XmlElement2 cachedName = (XmlElement2)serTextRef.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strCache/c:pt/c:v");
                return cachedName == null ? null : cachedName.getText();
            }
            // Only the start cell is used: for Sheet1!$B$1:$C$1, the text after '!' up to ':' is
            // $B$1, which is normalized to B1.
            final String rangeFormula = serTextRef.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:f").getText();
            // 33 and 58 are the char codes of '!' and ':'; with no '!', indexOf gives -1 and the
            // substring starts at 0, so a reference without a sheet name still works.
            final int indExclm = rangeFormula.indexOf(33);
            final int indSemi = rangeFormula.indexOf(58, indExclm);
            final String sFirstCell = (indSemi == -1) ? rangeFormula.substring(indExclm + 1) : rangeFormula.substring(indExclm + 1, indSemi);
            final String startRef = normalizeCellRef(sFirstCell);
            final SpreadsheetRefs.CellRef ref = new SpreadsheetRefs.CellRef(startRef);
            final int indStartRow = ref.getRow().getIndex();
            final int indStartCol = ref.getColumn().getIndex();
            // When the parsed row or column index is -1, the spreadsheet error text #REF! is
            // returned as the name.
            if (indStartRow == -1 || indStartCol == -1) {
                return "#REF!";
            }
            final ElementRow row = table.getRow(indStartRow);
            final ElementCell cell = row.getCell(indStartCol);
            // The formatted value is used first; if it is null, the first text run of each
            // paragraph is taken, and the break only leaves the inner loop, so the last paragraph
            // that holds text wins.
            String val = cell.getFormattedValue();
            if (val == null) {
                for (final Iterator cellIter = cell.getBodyIterator(); cellIter.hasNext(); ) {
                    final Element elemInCell = (Element)cellIter.next();
                    if (elemInCell instanceof ElementPara) {
                        for (final Element elemInPara : ((ElementPara)elemInCell).getListBody()) {
                            if (elemInPara instanceof ElementText) {
                                val = ((ElementText)elemInPara).getText();
                                break;
                            }
                        }
                    }
                }
            }
            return val;
        }
    }

    /**
     * Appends values for a c:numRef or c:strRef and returns the coordinate type of the last value
     * read; it returns an empty string when there is no reference element, and defers to
     * readCacheValues when no table is given.
     */
    private static String readReferenceValues(final XmlElement2 axisElem, final ArrayList<AxisValue> axisValues, final ElementTable table) {
        XmlElement2 valTypeElem = (XmlElement2)axisElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numRef");
        if (valTypeElem == null) {
            valTypeElem = (XmlElement2)axisElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strRef");
        }
        if (valTypeElem == null) {
            ChartDataLoader.log.error("No 'ref' element.");
            return "";
        }
        // Without a table, the cached points stored in the reference stand in for cell values.
        if (table == null) {
            ChartDataLoader.log.warn("No external data.  Using cached values.");
            return readCacheValues(valTypeElem, axisValues);
        }
        final String rangeFormula = valTypeElem.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:f").getText();
        String coordType = null;
        final int indExclm = rangeFormula.indexOf(33);
        final int indSemi = rangeFormula.indexOf(58, indExclm);
        final String sFirstCell = (indSemi == -1) ? rangeFormula.substring(indExclm + 1) : rangeFormula.substring(indExclm + 1, indSemi);
        final String startRef = normalizeCellRef(sFirstCell);
        if (indSemi != -1) {
            final String endRef = normalizeCellRef(rangeFormula.substring(indSemi + 1));
            final SpreadsheetRefs.CellRef[] refs = SpreadsheetRefs.parseCells(startRef + ":" + endRef);
            // Corners are reordered so refs[0] is the top-left and refs[1] the bottom-right, so a
            // reversed range such as C5:A2 is read as A2:C5.
            int maxValue = Math.max(refs[0].getColumn().getIndex(), refs[1].getColumn().getIndex());
            refs[0].getColumn().setIndex(Math.min(refs[0].getColumn().getIndex(), refs[1].getColumn().getIndex()));
            refs[1].getColumn().setIndex(maxValue);
            maxValue = Math.max(refs[0].getRow().getIndex(), refs[1].getRow().getIndex());
            refs[0].getRow().setIndex(Math.min(refs[0].getRow().getIndex(), refs[1].getRow().getIndex()));
            refs[1].getRow().setIndex(maxValue);
            final int indStartRow = refs[0].getRow().getIndex();
            final int indEndRow = refs[1].getRow().getIndex();
            final int indStartCol = refs[0].getColumn().getIndex();
            final int indEndCol = refs[1].getColumn().getIndex();
            // Cells are read row by row, left to right within each row, so A1:B2 appends A1, B1,
            // A2, B2, and the type returned is that of B2.
            for (int rowInd = indStartRow; rowInd <= indEndRow; ++rowInd) {
                final ElementRow row = table.getRow(rowInd);
                for (int colInd = indStartCol; colInd <= indEndCol; ++colInd) {
                    final ElementCell cell = row.getCell(colInd);
                    coordType = readCellValue(axisValues, cell);
                }
            }
        }
        else {
            // A single-cell reference adds exactly one value.
            final SpreadsheetRefs.CellRef ref = new SpreadsheetRefs.CellRef(startRef);
            final ElementRow row = table.getRow(ref.getRow().getIndex());
            final ElementCell cell2 = row.getCell(ref.getColumn().getIndex());
            coordType = readCellValue(axisValues, cell2);
        }
        return coordType;
    }

    /**
     * Turns each cached c:pt/c:v into a temporary ElementCell and reads it with readCellValue, so
     * cached text is typed by the same rules as worksheet cells; strCache is tried before
     * numCache, and an empty string is returned when there is no cache or no points.
     */
    private static String readCacheValues(final XmlElement2 xRef, final ArrayList<AxisValue> axisValues) {
        XmlElement2 xCache = (XmlElement2)xRef.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:strCache");
        if (xCache == null) {
            xCache = (XmlElement2)xRef.selectSingleNodeWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numCache");
        }
        if (xCache == null) {
            ChartDataLoader.log.warn("No cache.");
            return "";
        }
        final XmlNodeList values = xCache.selectNodesWithNamespace("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:pt/c:v");
        if (values == null) {
            ChartDataLoader.log.error("Cache has no values.");
            return "";
        }
        String coordType = "";
        for (final Iterator it = values.iterator(); it.hasNext(); ) {
            final String v = ((XmlElement2)it.next()).getText();
            final ElementCell cell = new ElementCell(v);
            coordType = readCellValue(axisValues, cell);
        }
        return coordType;
    }

    /**
     * Appends one AxisValue and returns its type: date for type 1 cells whose resolved number
     * format is 14, number for other type 1 cells (or category when their text is empty, see
     * readNumericCell), and category for all other cells, with the text as both fields.
     */
    private static String readCellValue(final ArrayList<AxisValue> axisValues, final ElementCell cell) {
        String coordType;
        // Numeric cell with the built-in Excel date format 14.
        if (cell.getCellType() == 1 && cell.getProps().resolveNumberFormat() == 14) {
            final String val = getCellText(cell);
            // The cell text is parsed as an Excel serial number before it is converted to a date.
            final Double cvDouble = Double.valueOf(val);
            final EvsavoDateTime cvDate = EvsavoDateTime.fromExcelDatetime(cvDouble, true);
            axisValues.add(new AxisValue(val, cvDate));
            coordType = "date";
        }
        else if (cell.getCellType() == 1) {
            coordType = readNumericCell(cell, axisValues);
        }
        else {
            final String val = getCellText(cell);
            axisValues.add(new AxisValue(val, val));
            coordType = "category";
        }
        return coordType;
    }

    /**
     * Falls back from the formatted value to the raw text and then to an empty string, so the
     * result is never null.
     */
    private static String getCellText(final ElementCell cell) {
        String val = cell.getFormattedValue();
        if (val == null) {
            val = cell.getText();
            if (val == null) {
                val = "";
            }
        }
        return val;
    }

    /**
     * Parses the cell text as a double; empty text is stored as 0.0 with text "0.0" and reported
     * as category, while other unparsable text is logged and kept with a null value under number.
     */
    private static String readNumericCell(final ElementCell cell, final List<AxisValue> axisValues) {
        final String val = getCellText(cell);
        Double num = null;
        try {
            num = Double.valueOf(val);
        }
        catch (Exception ex) {
            // Only empty text is turned into zero; any other parse failure goes on to the warning
            // and leaves num null.
            if (StringUtils.isNullOrEmpty(val)) {
                axisValues.add(new AxisValue("0.0", 0.0));
                return "category";
            }
            ChartDataLoader.log.warn("Invalid value encountered in chart data: " + val + ". Expected a number.");
        }
        axisValues.add(new AxisValue(val, num));
        return "number";
    }

    /**
     * Strips a '$' at the start and one directly before the first digit, so $B$7 and B$7 both
     * become B7; text with no digit is returned unchanged.
     */
    private static String normalizeCellRef(final String cell) {
        int digitIndex;
        for (digitIndex = 0; digitIndex < cell.length() && !Character.isDigit(cell.charAt(digitIndex)); ++digitIndex) {}
        if (digitIndex == cell.length()) {
            return cell;
        }
        String colSpec = cell.substring(0, digitIndex);
        if (colSpec.charAt(colSpec.length() - 1) == '$') {
            colSpec = colSpec.substring(0, colSpec.length() - 1);
        }
        if (colSpec.charAt(0) == '$') {
            colSpec = colSpec.substring(1);
        }
        final String rowSpec = cell.substring(digitIndex);
        return colSpec + rowSpec;
    }
    /**
     * Gives chart the table of the worksheet named by its Excel sheet name, scanning the document
     * body in order and stopping at the first worksheet with that exact name; it does nothing for
     * a chart without a sheet name, a null document or a non-Excel header, and leaves the table
     * unchanged when no worksheet matches.
     */
    public void linkChartTable(final ElementChartBase chart) {
        if (StringUtils.isNullOrEmpty(chart.getExcelSheetName()) || this.document == null || !this.document.getHeader().isExcelFormat()) {
            return;
        }
        final Iterator<Element> iterator = this.document.getBody().iterator();
        while (iterator.hasNext()) {
            final Element element = iterator.next();
            if (element instanceof ElementWorksheet && ((ElementWorksheet)element).getName().equals(chart.getExcelSheetName())) {
                // The worksheet's table is the element that follows it.
                chart.setWorksheetTable((ElementTable)iterator.next());
                return;
            }
        }
    }
    /**
     * text is the value as read and is what writeLiteralCache writes. value is the typed form
     * (Double, EvsavoDateTime, String or null) used to build plot points.
     */
    private static class AxisValue
    {
        String text;
        Object value;

        AxisValue(final String text, final Object value) {
            super();
            this.text = text;
            this.value = value;
        }
    }
}
