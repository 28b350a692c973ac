/*
 * Turns a chart's XML and its data set into an edited chart.xml plus a new data worksheet whose
 * cells the chart's series reference. writeChartData drives the work: it parses the XML, copies
 * each <c:ser> element's order into the data set, and groups series by graph through
 * collectGraphData and buildAxisMatrix. It then adds or removes <c:ser> elements to match the
 * series count and maps each series to a horizontal-axis group. Finally writeAxisData fills one
 * block of worksheet rows per group and rewrites each series' references and caches to point at
 * those cells. Several steps walk the <c:ser> elements in document order in step with the graphs'
 * series, so the element count and order must match the series before the layout and writing steps
 * run.
 */
package net.evsavo.chart.chartml;

import static net.evsavo.chart.chartml.ChartTypeMaps.namespaces;

import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartTypeMaps.ChartTypeInfo;
import net.evsavo.chart.chartml.ChartTypeMaps.DataPoint;
import net.evsavo.chart.chartml.ChartTypeMaps.SeriesData;
import net.evsavo.chart.chartml.ChartTypeMaps.SeriesGroup;
import net.evsavo.chart.chartml.values.DoublePlotValues;
import net.evsavo.chart.chartml.values.IndexedValues;
import net.evsavo.chart.chartml.values.ListValues;
import net.evsavo.chart.chartml.values.PlotPointValues;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugException2;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.Pair;
import net.evsavo.util.SpreadsheetRefs;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;

public class ChartSheetBuilder {
	/**
	 * Incremented once per writeChartData call, so sheet names are distinct only among charts
	 * written by the same builder instance.
	 */
	private int sheetCounter = 1;
	/**
	 * XPath template in which %1$s is replaced by an axis id, inserted as-is. It matches a
	 * category, date, series or value axis in the plot area with that c:axId whose c:axPos is 'b'
	 * or 't', so only an axis at the bottom or top can match.
	 */
	private static final String AXIS_SELECT_XPATH =
        "//c:plotArea/c:catAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
        "//c:plotArea/c:dateAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
        "//c:plotArea/c:serAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
        "//c:plotArea/c:valAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')]";

	/**
	 * The calls run in a fixed order. Series order is copied before collectGraphData reads it, and
	 * the <c:ser> count is fixed before buildChartLayout and writeAxisData iterate the elements
	 * alongside the series. An IllegalArgumentException comes from buildChartLayout when a series
	 * has no horizontal axis, or from a non-integer <c:order> value, since NumberFormatException
	 * is a subclass.
	 */
	public void writeChartData(ElementChart chart) throws IllegalArgumentException {
		ChartTag tag = (ChartTag)chart.getTag();
		// The first call on a builder gives "Evsavo_ChartData_1", the next "Evsavo_ChartData_2".
		String sheetname = "Evsavo_ChartData_" + sheetCounter++;
        chart.setExcelSheetName(sheetname);

        XmlDocument docChart = XmlDocument.parse(chart.getChartXml());
        // Must run before collectGraphData, which copies each series' order into SeriesData.order;
        // sortGraphsByOrder later relies on that value.
        applySeriesOrder(docChart, chart.getChartData());
        List<SeriesGroup> graphData = collectGraphData(chart.getChartData());
        
        // Adjust the <c:ser> elements in chart.xml to match the number of series
        adjustSeriesElements(docChart, graphData, tag);

        // Work out which axis each series belongs to
        ChartLayout info = buildChartLayout(graphData, docChart);

        // Create the underlying data worksheet
        ElementTable dataWorksheet = new ElementTable();
        // The table is attached empty; writeAxisData fills it through the dataWorksheet reference.
        chart.setWorksheetTable(dataWorksheet);

        // Remove the literal values from the series, then write the data to the new worksheet and
        // reference its cells from chart.xml.
        XmlNodeList listSeriesElements = docChart.selectNodes(namespaces, "//c:ser");
        // Literal caches are stripped so that each cat/val/xVal/yVal node keeps only references.
        // writeReferenceCache then reuses or creates a numRef/strRef under these nodes.
        for (Iterator<XmlElement2> it1 = listSeriesElements.iterator(); it1.hasNext(); ) {
            XmlNode nodeOn = it1.next();
            XmlElement2 serElement = ((XmlElement2)nodeOn);
            serElement.removeNodes(namespaces, "c:cat/c:strLit | c:cat/c:numLit | " +
                    "c:val/c:strLit | c:val/c:numLit | c:xVal/c:strLit | c:xVal/c:numLit | " +
                    "c:yVal/c:strLit | c:yVal/c:numLit");
        }
        // Each group starts at the table's current row count, so the blocks of axis groups are
        // stacked one below another in the same sheet.
        for (AxisGroup axisOn : info.axisGroups) {
            writeAxisData(sheetname, docChart, graphData, axisOn, info.seriesInfos, dataWorksheet);
        }

        // Runs only once every axis group has been written into the table.
        chart.getWorksheetTable().processFormulas();

        chart.setChartXml(docChart.toXmlString(false));
        chart.setModified(true);
	}
    /**
     * Pairs the n-th series of getAllSeriesData with the n-th <c:ser> in document order. XPath
     * positions start at 1, hence index starts at 1. A series with no matching element, or whose
     * element has no c:order, keeps its existing order.
     */
    private void applySeriesOrder(XmlDocument chartXml, IChartDataSet chartData) throws IllegalArgumentException {
        List<IChartSeries> seriesArray = chartData.getAllSeriesData();
        int index = 1;
        for(IChartSeries s:seriesArray){
            XmlElement2 orderNode = (XmlElement2)chartXml.selectSingleNode(namespaces,
                    "(//c:ser)[" + index + "]/c:order");
            if(orderNode!=null){
                int order = Integer.parseInt(orderNode.getAttributeValue("val"));
                s.setOrder(order);
            }
            index++;
        }
    }
    
    /**
     * Adjust <c:ser> elements in the chartXml to match the number of series in listGraphData.
     * 
     * If fewer series are in listGraphData than <c:ser> elements in chartXml, <c:ser> elements
     * not matching any series will be removed.
     * 
     * If more series are in listGraphData than <c:ser> elements are in chartXml, <c:ser>
     * elements will be copied and placed after the original.
     * 
     * @param docChart Raw XML of the chart (which will be modified)
     * @param listGraphData List of graphs and their corresponding series
     * @param tag Tag containing the chart, whose "series-per-graph" attribute gives the number of series in each graph
     */
    private void adjustSeriesElements(XmlDocument docChart, List<SeriesGroup> listGraphData, ChartTag tag){
        // series-per-graph is read only when it is written in brackets. For example "[2,3]" gives
        // counts 2 and 3 for the first two graphs, and "[2,,3]" gives the same because empty
        // entries are skipped. Each entry goes through Integer.parseInt, so it must be a plain
        // integer. Graphs beyond the list have no declared count.
        List<Integer> numSeriesPerGraph = new ArrayList<>();
        String str = tag.getAttribute("series-per-graph");
        
        if(!StringUtils.isNullOrEmpty(str) &&  str.charAt(0)=='['  &&  str.charAt(str.length()-1)==']'){
            String nums[] = str.substring(1,str.length()-1).split(",");
            for(String numOn : nums){
                if(numOn.length()>0)
                    numSeriesPerGraph.add(Integer.parseInt(numOn));
            }
        }
        // Positions in the later XPath queries are 1-based and counted over the whole document, so
        // numChartSeriesElements is kept in step with every detach and insert.
        XmlNodeList listSeriesElements = docChart.selectNodes(namespaces, "//c:ser");
        int numChartSeriesElements = listSeriesElements.size();
        // indexChartSeries is the 0-based position where the current graph's <c:ser> block starts.
        // It advances by the graph's actual series count because, after adjustment, the block has
        // exactly that many elements.
        int indexChartSeries = 0;
        int numDataSeries = 0;
        boolean adjustSeriesIndexes = false;

        // Match the number of <ser> elements to the number of series in each graph
        for(int indexGraph=0; indexGraph<listGraphData.size(); indexGraph++){
            int numAddSeriesElements;
            int removeElementsOffset;
            int addElementsOffset;
            SeriesGroup graphData = listGraphData.get(indexGraph);
            numDataSeries += graphData.series.size();
            // With no declared count, only the shortfall is added, with copies of the last
            // element. Example: 3 elements, a block starting at 2, and a graph of 4 series give
            // 4-(3-2)=3 copies. Extra elements are left for the trailing removal below.
            if(numSeriesPerGraph.size()<=indexGraph){
                // If no info present for number of series in the graph, match with any extras
                numAddSeriesElements = Math.max(0,
                        graphData.series.size() - (numChartSeriesElements - indexChartSeries));
                removeElementsOffset = addElementsOffset = numChartSeriesElements;
                DebugException2.breakIf(numAddSeriesElements < 0);
            }else{
                // If info present for number of series in the graph, add/remove series as necessary
                numAddSeriesElements = graphData.series.size()-numSeriesPerGraph.get(indexGraph);
                // With a declared count, the difference is applied inside the graph's own block.
                // Example: a block at 0 declared as 2 with 4 series adds 2 copies of element 2,
                // the block's last. Declared as 3 with 1 series, it removes 2 elements starting at
                // position 2.
                addElementsOffset = Math.min(numChartSeriesElements, indexChartSeries+numSeriesPerGraph.get(indexGraph));
                removeElementsOffset = Math.max(0, indexChartSeries+graphData.series.size());
            }
            indexChartSeries += graphData.series.size();

            if(numAddSeriesElements!=0){
                adjustSeriesIndexes = true;
                if(numAddSeriesElements<0){
                    // Remove extra series from document
                    while(numAddSeriesElements++<0){
                        XmlNode serNode = docChart.selectSingleNode(namespaces, "(//c:ser)["+(removeElementsOffset+1)+"]");
                        serNode.detach();
                        numChartSeriesElements--;
                    }

                }else{
                    // Add missing series to document by copying an existing <ser> element
                    while(numAddSeriesElements-->0){
                        XmlElement2 srcElement = (XmlElement2)docChart.selectSingleNode(namespaces,
                                "(//c:ser)["+addElementsOffset+"]");
                        // Copies carry the source's c:idx and c:order values; the renumbering
                        // below makes them distinct.
                        XmlElement2 copyElement = srcElement.copy();
                        ((XmlElement2)srcElement.getParent()).insertAfter(srcElement, copyElement);
                        numChartSeriesElements++;
                    }
                }
            }
        }

        // Remove any leftover series elements that have no data series
        while(numChartSeriesElements>numDataSeries){
            // Trailing elements beyond the total number of data series are removed from the end.
            // For example, 5 elements and 3 series remove positions 5 and then 4. This removal
            // does not set adjustSeriesIndexes.
            XmlNode serNode = docChart.selectSingleNode(namespaces, "(//c:ser)["+numChartSeriesElements+"]");
            serNode.detach();
            numChartSeriesElements--;
        }
        // Both c:idx and c:order are set to the element's 0-based document position, for example
        // 0, 1, 2 for three series. Each <c:ser> must contain both children, because the element
        // found is used without a null check.
        if(adjustSeriesIndexes){
            // Renumber the <c:idx> and <c:order> elements in the document (if series are added/removed, boundaries between
            // graphs may not match what's in the document)
            int index = 0;
            listSeriesElements = docChart.selectNodes(namespaces, "//c:ser");
            for (Iterator<XmlElement2> it2 = listSeriesElements.iterator(); it2.hasNext(); ) {
                XmlNode nodeOn = it2.next();
                XmlElement2 serElement = ((XmlElement2)nodeOn);
                XmlElement2 element = (XmlElement2)serElement.selectSingleNode(namespaces,
                        "c:idx");
                String strIndex = Integer.toString(index);
                element.addAttributeChecked("val", strIndex);
                element = (XmlElement2)serElement.selectSingleNode(namespaces,
                        "c:order");
                element.addAttributeChecked("val", strIndex);
                index++;
            }
        }
    }

    /**
     * axisGroups has one entry per distinct horizontal axis id, in order of first use. seriesInfos
     * has one entry per series in <c:ser> document order, holding the name of that element's
     * parent chart-type element.
     */
    private static class ChartLayout {
        List<AxisGroup> axisGroups = new ArrayList<>();
        List<SeriesType> seriesInfos = new ArrayList<>();
    }

    /**
     * Construct information about the underlying graph from the parameters
     * @param listGraphData List of graphs and their corresponding series, built by collectGraphData
     * @param docChart Raw XML updated by adjustSeriesElements
     * @return graph and series structure and metadata
     */
    private ChartLayout buildChartLayout(List<SeriesGroup> listGraphData, XmlDocument docChart) {
        // The iterator is advanced once per series across all graphs, so next() throws if there
        // are fewer <c:ser> elements than series.
        ChartLayout info = new ChartLayout();

        Map<String,Integer> mapAxisIdToSeriesSet = new HashMap<>();

        // Construct a list of axes in the graph and the series that use them
        XmlNodeList listSeriesElements = docChart.selectNodes(namespaces, "//c:ser");
        Iterator itSeriesElements = listSeriesElements.iterator();

        for(SeriesGroup graph : listGraphData) {
            for (int indexSeries = 0; indexSeries < graph.series.size(); indexSeries++) {
                XmlElement2 serElement = (XmlElement2) itSeriesElements.next();
                int index;

                // Search the chart for this series' corresponding axis
                String seriesType = serElement.getParent().getName();
                // The parent of <c:ser> is the plot-type element. Its name is both recorded for
                // the series and used as the key into chartTypeInfos.
                info.seriesInfos.add(new SeriesType(seriesType));
                ChartTypeInfo nodeInfo = ChartTypeMaps.chartTypeInfos.get(seriesType);
                if (nodeInfo.getHasAxis()) {
                    String axisId = null;
                    // Each c:axId listed on the plot-type element is tried in turn, and the first
                    // one that identifies a bottom or top axis becomes the series' axis. Because
                    // the template starts with //, the search covers the whole document, not just
                    // this series.
                    for (Iterator<XmlElement2> it3 = serElement.getParent().selectNodes(namespaces, "c:axId").iterator(); it3.hasNext(); ) {
                        XmlNode nodeAxId = it3.next();
                        String id = ((XmlElement2) nodeAxId).getAttributeValue("val");
                        String select = String.format(AXIS_SELECT_XPATH, id);
                        XmlNode axisElement = serElement.selectSingleNode(namespaces, select);
                        if (axisElement != null) {
                            axisId = id;
                            break;
                        }
                    }
                    if (axisId == null) {
                        throw new IllegalArgumentException("Cannot find axis for series in chart");
                    }
                    // Axis ids get group numbers in order of first use. For example, series on
                    // axes 500, 600 and 500 get groups 0, 1 and 0.
                    if (!mapAxisIdToSeriesSet.containsKey(axisId))
                        mapAxisIdToSeriesSet.put(axisId, info.axisGroups.size());
                    index = mapAxisIdToSeriesSet.get(axisId);
                }else{  // Charts like pie charts don't have axes, so make a group for the corresponding graph
                    // Series of axis-less types all fall into group 0 and share it with the first
                    // horizontal axis, if one exists.
                    index = 0;
                }
                // index is never more than the list size, so at most one group is added. The group
                // records the graph of the first series that reached it, and later graphs on the
                // same axis reuse that graph's categories.
                if (info.axisGroups.size() <= index)
                    info.axisGroups.add(new AxisGroup(graph));
            }
        }

        return info;
    }
    
    /**
     * Writes the series and axis data to a new worksheet, adds cache data to the chart, and links the worksheet and chart together.
     * @param sheetname Name of the new worksheet
     * @param docChart Raw XML updated by adjustSeriesElements
     * @param listGraphData List of graphs and their corresponding series
     * @param axisOn Axis of the worksheet to write to
     * @param seriesInfo Chart type of each series
     * @param dataWorksheet Worksheet to add series data to
     */
    private void writeAxisData(String sheetname, XmlDocument docChart, List<SeriesGroup> listGraphData, AxisGroup axisOn, List<SeriesType> seriesInfo, ElementTable dataWorksheet){
        // Write and cache axis data to the worksheet and chart, respectively
        int indexRowStart = dataWorksheet.getRowCount();
        // Header row for this block: its first cell stays empty over the category column, and each
        // series appends its name after it.
        dataWorksheet.addRow(new ElementRow());
        dataWorksheet.getLastRow().addCell(new ElementCell(null));

        // Sort the xVals if necessary
        int dataType = axisOn.graph.getXIndex();
        // Only when getXIndex() returns 3 are the categories sorted and the date axis's c:auto set
        // to 0. allXVals keeps the stored order and decides row positions.
        ArrayList realXVals = (ArrayList)axisOn.graph.categories;
        ArrayList allXVals = (ArrayList)((ArrayList)axisOn.graph.categories).clone();
        if(dataType==3){
            ArrayList sortedXVals = (ArrayList)realXVals.clone();
            Collections.sort(sortedXVals);
            realXVals = sortedXVals;

            XmlNode axisElement = docChart.selectSingleNode(namespaces, "//c:chartSpace//c:chart//c:plotArea//c:dateAx//c:auto");
            if (axisElement!=null && axisElement instanceof XmlElement2)
                ((XmlElement2)axisElement).addAttributeChecked("val", "0");
        }

        // Remove duplicates from the categories/x-values after sorting if necessary
        ArrayList uniqueXVals = new ArrayList();
        // The sorted, de-duplicated list is used only for its size, which bounds the padding loop
        // further down. For example, [1,2,2] gives 2.
        for (Object xValue : realXVals) {
            if (!uniqueXVals.contains(xValue))
                uniqueXVals.add(xValue);
        }
        realXVals = uniqueXVals;

        // Add the categories/x-values to the worksheet
        for (Object xValue : allXVals) {
            // Each category, duplicates included, gets its own row with the value in column 0, in
            // the stored order that collectGraphData produced.
            ElementRow row = new ElementRow();
            dataWorksheet.addRow(row);
            row.addCell(new ElementCell(EvsavoWrapper.unbox(xValue)));
        }
        // The header row holds only the empty cell here, so this is 0 and the first series writes
        // from column 1.
        int indexColumnMax = dataWorksheet.getRow(indexRowStart).getCellCount()-1;

        // Write each series' data to the worksheet and link it from its <c:ser> element
        XmlNodeList listSeriesElements = docChart.selectNodes(namespaces, "//c:ser");
        Iterator itSeriesElements = listSeriesElements.iterator();
        // The <c:ser> iterator is consumed in document order while graphs are visited by their
        // smallest series order. The two orders must agree for each element to receive its own
        // series' data.
        List<SeriesGroup> sortedGraphData = sortGraphsByOrder(listGraphData);

        int indexSeries = 0;
        for (SeriesGroup graphData : sortedGraphData) {
            for(int indexSeriesData=0; indexSeriesData<graphData.series.size(); indexSeriesData++){
                SeriesData seriesData = graphData.series.get(indexSeriesData);
                XmlElement2 seriesElement = (XmlElement2)itSeriesElements.next();
                // A series starts right after the last column used so far. For example, if the
                // previous series used columns 1 to 2, this one starts at 3.
                int indexColumnStart = indexColumnMax + 1;
                // A repeated x value maps to successive rows. With categories [5,5,7], the first
                // point at x=5 goes to the row at offset 0, the second to offset 1, and x=7 to
                // offset 2.
                Map<Object, Integer> counts = new HashMap<>();

                // Add series label to first row of data
                dataWorksheet.getRow(indexRowStart).addCell(new ElementCell(seriesData.name));

                for (int ptInd = 0; ptInd < seriesData.points.size(); ptInd++) {
                    DataPoint plotPointData = seriesData.points.get(ptInd);
                    // Missing points leave their cells unwritten; the padding step below fills the
                    // gaps with empty cells.
                    if (plotPointData == null || plotPointData.data == null || plotPointData.data.size() == 0)
                        continue;
                    Object point = plotPointData.data.get(0);
                    int index = allXVals.indexOf(point);
                    if (counts.containsKey(point)) {
                        int count = counts.get(point);
                        index += count;
                        counts.put(point, count + 1);
                    } else {
                        counts.put(point, 1);
                    }
                    // The +1 skips the header row of this block.
                    ElementRow row = dataWorksheet.getRow(
                            indexRowStart + index + 1);

                    // Element 0 of a point is its x value, already in column 0, so elements 1 to
                    // n-1 go into columns indexColumnStart to indexColumnStart+n-2. For example,
                    // [x,y] puts y at indexColumnStart.
                    for (int indexPoint = 1; indexPoint < plotPointData.data.size(); indexPoint++)
                        setRowCell(row, indexColumnStart + indexPoint - 1, plotPointData.data.get(indexPoint));
                    indexColumnMax = Math.max(indexColumnMax, indexColumnStart + plotPointData.data.size() - 2);

                    // High and low range values occupy the two columns after the data columns. For
                    // example, with a start of 1 and data [x,y], high goes to column 2 and low to
                    // column 3.
                    if (plotPointData.hasRange()) {
                        int offset = indexColumnStart + plotPointData.data.size() - 1;
                        setRowCell(row, offset, plotPointData.rangeHigh);
                        setRowCell(row, offset + 1, plotPointData.rangeLow);
                        indexColumnMax = Math.max(indexColumnMax, offset + 1);
                    }
                }

                // Pads rows up to indexColumnMax, so the next series' setRowCell calls append at
                // the intended index instead of finding gaps.
                for(int index=indexRowStart; index<=indexRowStart + realXVals.size(); index++){
                    ElementRow row = dataWorksheet.getRow(index);
                    while(row.getCellCount()<=indexColumnMax)
                        row.addCell(new ElementCell(null));
                }

                // Add the dataWorksheet reference to the <c:tx> element in docChart
                XmlElement2 txFormulaElement = (XmlElement2) seriesElement.selectSingleNode(namespaces, "c:tx");
                // The series name is referenced from the header-row cell above the series' first
                // column. When the name is non-empty, it is also written into an existing or new
                // c:v so the cached text matches.
                if (txFormulaElement != null) {
                    XmlElement2 formulaElement = (XmlElement2) txFormulaElement.selectSingleNode(namespaces, "*/c:f");
                    if (formulaElement != null)
                        formulaElement.setText(SpreadsheetRefs.absoluteCellReference(sheetname, indexRowStart, indexColumnStart));
                    if (!StringUtils.isNullOrEmpty(seriesData.name)) {
                        XmlElement2 valueElement = (XmlElement2) txFormulaElement.selectSingleNode(namespaces, "*/*/*/c:v | c:tx/c:v | c:v");
                        if (valueElement == null)
                            valueElement = txFormulaElement.addElement(namespaces, "c:v");
                        valueElement.setText(seriesData.name);
                    }
                } else {
                    DebugException2.breakIfDebug();
                }

                // Matching references are consumed one per writeReferenceCache call: first by the
                // category write, then by each value node in the loop below. Once they run out,
                // writeReferenceCache creates a reference under the named node instead.
                XmlNodeList list = seriesElement.selectNodes(namespaces,
                        "c:cat/c:strRef | c:cat/c:numRef | c:cat/c:multiLvlStrRef | " +
                                "c:val/c:numRef | " +
                                "c:xVal/c:strRef | c:xVal/c:numRef | c:xVal/c:multiLvlStrRef | c:yVal/c:numRef | " +
                                "c:bubbleSize/c:numRef");
                Iterator itRef = list.iterator();
                // Categories are referenced from column 0, starting one row below the header.
                // Nulls are written, so cache indices equal category positions. The returned map
                // sends each x value to its first cache index, for use in later value writes.
                Map<Object,Integer> xValsToIndex = writeReferenceCache(sheetname, seriesElement, itRef, new PointInt(0, indexRowStart + 1),
                        new ListValues(graphData.categories), ChartTypeMaps.chartTypeInfos.get(seriesInfo.get(indexSeries).chartType).getDataNodes()[0],
                        graphData.dataSources[1].isNumeric(), true, null);
                if(seriesData.hasData()){
                    // Process error bars (may be 'plus', 'minus', or both)
                    XmlElement2 elemErrBars = (XmlElement2)seriesElement.selectSingleNode(namespaces, "c:errBars");
                    // The error-bar type follows hasValues and hasLabels as they stand: both true
                    // gives "both", otherwise "plus" or "minus".
                    if(elemErrBars!=null){
                        boolean plus = seriesData.hasValues();
                        boolean minus = seriesData.hasLabels();
                        XmlElement2 elem = (XmlElement2)elemErrBars.selectSingleNode(namespaces, "c:errBarType");
                        if(elem==null){
                            DebugException2.breakIfDebug();
                            // Positions 0 and 1 keep c:errBarType and c:errValType at the start of
                            // c:errBars.
                            elem = elemErrBars.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:errBarType");
                        }
                        DebugException2.breakIf(!plus || !minus);
                        elem.addAttributeChecked("val", plus && minus ? "both" : (plus ? "plus" : "minus"));

                        elem = (XmlElement2)elemErrBars.selectSingleNode(namespaces, "c:errValType");
                        if(elem==null){
                            DebugException2.breakIfDebug();
                            elem = elemErrBars.insertElement(1, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:errValType");
                        }
                        elem.addAttributeChecked("val", "cust");

                        // These are the columns just after the seriesIndex-1 data columns, which
                        // is where rangeHigh and rangeLow were written. For example, a start of 1
                        // and seriesIndex 2 give column 2 for plus and column 3 for minus.
                        int offset = indexColumnStart + seriesData.seriesIndex - 1;
                        XmlElement2 elemSpPr = (XmlElement2)elemErrBars.selectSingleNode(namespaces, "c:spPr");
                        if(plus){
                            // Build <c:plus> if not present
                            if(elemErrBars.selectSingleNode(namespaces, "c:plus") == null){
                                if(elemSpPr == null){
                                    DebugException2.breakIfDebug();
                                    elemErrBars.addElement(namespaces, "c:plus");
                                }else{
                                    // c:plus is inserted before c:spPr when that element exists,
                                    // keeping it ahead of the shape properties.
                                    elemErrBars.insertElementBefore(elemSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plus");
                                }
                            }

                            // Remove previous <c:numRef> references, then write new entries
                            elemErrBars.removeNodes(namespaces, "c:plus/c:numRef");
                            // With no iterator passed, writeReferenceCache finds c:plus under
                            // c:errBars and adds a numRef there. Nulls are skipped, and
                            // xValsToIndex gives each cache point the same idx as its category.
                            writeReferenceCache(sheetname, elemErrBars, null, new PointInt(offset, indexRowStart + 1),
                                    new DoublePlotValues(seriesData.points, -1), "plus", true, false,
                                    xValsToIndex);
                        }
                        if(minus){
                            // Build <c:minus> if not present
                            if(elemErrBars.selectSingleNode(namespaces, "c:minus") == null){
                                if(elemSpPr == null){
                                    DebugException2.breakIfDebug();
                                    elemErrBars.addElement(namespaces, "c:minus");
                                }else{
                                    elemErrBars.insertElementBefore(elemSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minus");
                                }
                            }

                            // Remove previous <c:numRef> references, then write new entries
                            elemErrBars.removeNodes(namespaces, "c:minus/c:numRef");
                            // Same as the plus branch, one column further right and under c:minus.
                            writeReferenceCache(sheetname, elemErrBars, null, new PointInt(offset + 1, indexRowStart + 1),
                                    new DoublePlotValues(seriesData.points, -2), "minus", true, false,
                                    xValsToIndex);
                        }else{
                            DebugException2.breakIfDebug();
                        }
                    }
                }

                // seriesIndex is the point length, so data positions 1..length-1 are written, each
                // with its own data node name and data source type, as far as the chart type has
                // data nodes: the stock and bubble columns past them stay in the worksheet only.
                String[] dataNodes = ChartTypeMaps.chartTypeInfos.get(seriesInfo.get(indexSeries).chartType).getDataNodes();
                for (int indexPlotPoints = 1; indexPlotPoints < seriesData.seriesIndex && indexPlotPoints < dataNodes.length; indexPlotPoints++){
                    // Add the dataWorksheet references (and data, for labels) to the nodes in docChart
                    int finalIndexPlotPoints = indexPlotPoints;
                    // The column for point element i is indexColumnStart+i-1, matching where that
                    // element was written above. The data source used is one position further on,
                    // because position 0 belongs to the categories' source.
                    writeReferenceCache(sheetname, seriesElement, itRef, new PointInt(indexColumnStart + indexPlotPoints - 1, indexRowStart + 1),
                            new PlotPointValues(seriesData.points, finalIndexPlotPoints), dataNodes[indexPlotPoints], graphData.dataSources[indexPlotPoints + 1].isNumeric(), false,
                            xValsToIndex);
                }

                // indexSeries counts across all graphs and indexes seriesInfo, which
                // buildChartLayout filled in the same <c:ser> document order.
                indexSeries++;
            }
        }
    }

	/**
     * Rearranges the list of graphs by the smallest series order in each graph.
     * Within a graph, the items must be ordered according to the <c:order> tag,
     * so this only compares positions between graphs. */
    private List<SeriesGroup> sortGraphsByOrder(List<SeriesGroup> listGraphData){
        // Each graph is keyed by its smallest series order; a graph with no series gets
        // Integer.MAX_VALUE. If two graphs share a key, the later one replaces the earlier in the
        // map. Example: graphs whose orders are {2,3} and {0,1} get keys 2 and 0 and come out
        // reversed.
        Map<Integer, SeriesGroup> sortedGraphDataMap = new LinkedHashMap<>();

        for (int indexGraphData = 0; indexGraphData < listGraphData.size(); indexGraphData++) {
            SeriesGroup graphData = listGraphData.get(indexGraphData);
            int smallestOrderIndex = Integer.MAX_VALUE;
            for(int indexSeriesData=0; indexSeriesData<graphData.series.size(); indexSeriesData++){
                SeriesData seriesData = graphData.series.get(indexSeriesData);
                if(seriesData.order<smallestOrderIndex)
                    smallestOrderIndex = seriesData.order;
            }
            sortedGraphDataMap.put(smallestOrderIndex, graphData);
        }
        // Keys are already unique here, so the merge function never runs; LinkedHashMap keeps the
        // sorted key order for the copy below.
        sortedGraphDataMap = sortedGraphDataMap.entrySet()
                .stream().sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
        List<SeriesGroup> sortedGraphData = new ArrayList<>();
        for(Integer key : sortedGraphDataMap.keySet()){
            sortedGraphData.add(sortedGraphDataMap.get(key));
        }

        return sortedGraphData;
    }

    /**
     * Pads with empty cells up to indexCell, then appends the value or overwrites an existing
     * cell. For example, a row of 1 cell and indexCell 3 gets empty cells at 1 and 2 and the value
     * at 3.
     */
    private void setRowCell(ElementRow row, int indexCell, Object plotPoint) {
        while (indexCell > row.getCellCount()) {
            DebugException2.breakIfDebug();
            row.addCell(new ElementCell(null));
        }
        Object val = EvsavoWrapper.unbox(plotPoint);
        if (indexCell >= row.getCellCount())
            row.addCell(new ElementCell(val));
        else {
            DebugException2.breakIfDebug();
            row.getCell(indexCell).setValue(val);
        }
    }

    /**
     * ptSheet holds the column in x and the first row in y. The reference covers data.size() rows
     * in that one column. When no reference element can be found or created, nothing is written
     * and xValToIndex is returned as passed, which may be null.
     */
    private Map<Object,Integer> writeReferenceCache(String sheetname, XmlElement2 seriesElement, Iterator itRef,
                            PointInt ptSheet, IndexedValues data, String axisDataName, boolean isNumOrDate, boolean writeNulls, Map<Object,Integer> xValToIndex){
        // Ensure the reference/category axis or value set is present
        boolean isXVals = "xVal".equals(axisDataName) || "cat".equals(axisDataName);
        XmlElement2 refElement = null;
        // An element from itRef is used first. Otherwise a numRef or strRef, chosen by
        // isNumOrDate, is created under c:<axisDataName>, but only if that node exists.
        if(itRef!=null && itRef.hasNext()){
            refElement = (XmlElement2)itRef.next();
        }else{
            XmlElement2 catElement = (XmlElement2)seriesElement.selectSingleNode(namespaces, "c:" + axisDataName);
            if (catElement != null) {
                String refName = isNumOrDate ? "c:numRef" : "c:strRef";
                refElement = catElement.addElement(namespaces, refName);
            }
        }

        if(refElement!=null){
            // Add the sheet references to the node in docChart
            XmlElement2 formulaElement = (XmlElement2)refElement.selectSingleNode(namespaces, "c:f");
            if (formulaElement == null)
                formulaElement = refElement.addElement(namespaces, "c:f");
            formulaElement.setText(SpreadsheetRefs.absoluteRangeReference(sheetname,
                    ptSheet.getY(), ptSheet.getX(), ptSheet.getY() + data.size()-1, ptSheet.getX()));

            // Write the underlying data to docChart
            XmlElement2 cacheElement = (XmlElement2)refElement.selectSingleNode(namespaces, "c:strCache | c:numCache");
            if(cacheElement==null){
                // The cache kind follows the reference kind: numCache for numRef, strCache for
                // anything else.
                cacheElement = refElement.addElement(namespaces,
                        refElement.getName().equals("numRef") ? "c:numCache" : "c:strCache");
            }

            // Overwrite the values in the cache
            XmlElement2 countElement = (XmlElement2)cacheElement.selectSingleNode(namespaces, "c:ptCount");
            if(countElement==null){
                countElement = cacheElement.addElement(namespaces, "c:ptCount");
            }
            // ptCount is set to the full data size even when null points are skipped below.
            countElement.addAttributeChecked("val", Integer.toString(data.size()));
            cacheElement.removeNodes(namespaces, "c:pt");
            if(xValToIndex==null){
                xValToIndex = new HashMap<>();
            }

            // idx counts only the points actually written, so when nulls are skipped it can fall
            // behind index.
            int idx = 0;
            Map<Object, Integer> counts = new HashMap<>();
            for(int index=0; index<data.size(); index++){
                Object point = EvsavoWrapper.unbox(data.valueAt(index));
                if(point==null){
                    if(!writeNulls){
                        continue;
                    }
                    point = "";
                }

                // For category or x data, each value maps to the cache index of its first
                // occurrence. For example, [5,5,7] gives {5:0, 7:2}.
                if (isXVals && !xValToIndex.containsKey(point))
                    xValToIndex.put(point, idx);
                XmlElement2 ptElement = cacheElement.addElement(namespaces, "c:pt");
                if(isXVals){
                    ptElement.addAttributeChecked("idx", Integer.toString(idx));
                }else{
                    // A value point takes its idx from the map for its own x value, plus one for
                    // each earlier point with the same x. So values at x=5, 5 and 7 get idx 0, 1
                    // and 2, matching the worksheet rows. A point whose x is not in the map gets
                    // no idx attribute.
                    Object xVal = EvsavoWrapper.unbox(((PlotPointValues)data).firstValueAt(index));
                    if(xValToIndex.containsKey(xVal)){
                        int ptIdx = xValToIndex.get(xVal);
                        if(counts.containsKey(xVal)){
                            int count = counts.get(xVal);
                            ptIdx += count;
                            counts.put(xVal, count+1);
                        }else{
                            counts.put(xVal, 1);
                        }
                        ptElement.addAttributeChecked("idx", Integer.toString(ptIdx));
                    }
                }
                XmlElement2 valueElement = ptElement.addElement(namespaces, "c:v");
                // A string cache gets the date as short localized text, and a number cache gets
                // the serial date number from getExcelDatetime(true).
                if (point instanceof EvsavoDateTime) {
                    if (cacheElement.getName().equals("strCache"))
                        valueElement.setText(((EvsavoDateTime) point).toLocalizedString(FormatStyle.SHORT));
                    else
                        valueElement.setText(Double.toString(((EvsavoDateTime) point).getExcelDatetime(true)));
                } else if (point != null) {
                    valueElement.setText(point.toString());
                }
                idx++;
            }
        }

        return xValToIndex;
    }

    /**
     * The graph recorded here supplies the categories and x-index type that writeAxisData uses for
     * the group's block of rows.
     */
    private static final class AxisGroup {
        final SeriesGroup graph;

        public AxisGroup(SeriesGroup graphData) {
            this.graph = graphData;
        }
    }

    private static final class SeriesType {
        final String chartType;

        public SeriesType(String chartType) {
            this.chartType = chartType;
        }
    }

    /**
     * Maps an Excel chart-type name to a chart.xml type name, then to its info. Either unknown key
     * raises IllegalArgumentException naming that key.
     */
    public static ChartTypeInfo forXlChartType(String xlChartType) {
        if (!ChartTypeMaps.excelTypeToChartType.containsKey(xlChartType))
            throw new IllegalArgumentException("Unrecognized XlChartType " + xlChartType);
        String key = ChartTypeMaps.excelTypeToChartType.get(xlChartType);
        if (!ChartTypeMaps.chartTypeInfos.containsKey(key))
            throw new IllegalArgumentException("Unrecognized chart.xml type " + key);
        return ChartTypeMaps.chartTypeInfos.get(key);
    }

    /** Collects series from the chartdata's graphs and returns the set of series and the associated categories/series values,
     * accounting for overlap between axes. */
    public static List<SeriesGroup> collectGraphData(IChartDataSet chartdata) {
        // pMatrix.first holds the top-axis rows and pMatrix.second the bottom-axis rows. Each
        // graph takes the side from its X axis setting, and any value other than "top" counts as
        // bottom.
        List<SeriesGroup> allGraphs = new ArrayList<>();
        List<Object> xValuesBottom = new ArrayList<>();
        List<Object> xValuesTop = new ArrayList<>();

        // Generate a matrix of each axis' values crossed with the series.
        Pair<List<Pair<Object, List<IChartPlotPoint>>>, List<Pair<Object, List<IChartPlotPoint>>>> pMatrix = buildAxisMatrix(chartdata);
        for(Pair<Object, List<IChartPlotPoint>> m1 : pMatrix.first)
            xValuesTop.add(m1.first);
        for(Pair<Object, List<IChartPlotPoint>> m1 : pMatrix.second)
            xValuesBottom.add(m1.first);

        // Grab the values crossing each series for the proper axis
        int indexSeries=0;
        for(IGraphDataSet graph : chartdata.graphs()) {
            SeriesGroup graphData = new SeriesGroup();
            allGraphs.add(graphData);
            boolean xBottom = !"top".equals(graph.getGraphXAxSide());
            graphData.categories = xBottom ? xValuesBottom : xValuesTop;
            List<Pair<Object, List<IChartPlotPoint>>> xPoints = xBottom ? pMatrix.second : pMatrix.first;
            // hasLegend and hasTitle are set from the X side and the Y side respectively: bottom X
            // gives true, and a Y side other than "right" gives true.
            graphData.hasLegend = xBottom;
            graphData.hasTitle = !"right".equals(graph.getGraphYAxSide());
            graphData.name = graph.getGraphFullType();
            graphData.formula = ChartTypeMaps.toExcelChartType(graph.getGraphFullType());
            graphData.dataSources = graph.getColumnMetaData();

            Iterator itSeries = graph.getSeries().iterator();
            while(itSeries.hasNext()){
                IChartSeries series = (IChartSeries)itSeries.next();
                SeriesData seriesData = new SeriesData();
                seriesData.name = series.getTitle();
                seriesData.order = series.getOrder();
                graphData.addSeries(seriesData);
                // seriesIndex is the element count of the series' first plot point, for example 2
                // for [x,y]. A series with no points gets 0.
                if(series.getPlotPoints().length>0){
                    seriesData.seriesIndex = series.getPlotPoints()[0].getLength();
                }else{
                    DebugException2.breakIfDebug();
                    seriesData.seriesIndex = 0;
                }
                // One slot per category on the graph's side, left null where the series has no
                // point at that x value.
                seriesData.points = new ArrayList<>(Collections.nCopies(graphData.categories.size(), null));
                for(int k=0; k<graphData.categories.size(); k++){
                    // indexSeries runs across all graphs in the same order as in buildAxisMatrix.
                    // Rows there are padded to the total series count, so this lookup stays in
                    // range.
                    IChartPlotPoint pt =  xPoints.get(k).second.get(indexSeries);
                    if(pt!=null){
                        List<Object> points = new ArrayList<>();
                        for(int i=0; i< pt.getLength(); i++){
                            Object point = pt.getObject(i);
                            points.add(EvsavoWrapper.box(point));
                        }
                        seriesData.points.set(k,
                                new DataPoint(points, pt.getErrUp(), pt.getErrDown()));
                    }
                }
                indexSeries++;
            }
        }

        return allGraphs;
    }

    /** Take the various series and return a 2D matrix of all categories/x-values crossed with series.  Axes remain
     * separate. */
    private static Pair<List<Pair<Object, List<IChartPlotPoint>>>, List<Pair<Object, List<IChartPlotPoint>>>> buildAxisMatrix(IChartDataSet chartdata) {
        // Each side keeps a list of x values parallel to a list of rows. Each row holds one plot
        // point per series, indexed by the series' position among all graphs.
        List<Object> xValuesTop = new ArrayList<>();
        List<List<IChartPlotPoint>> yValuesTop = new ArrayList<>();
        List<Object> xValuesBottom = new ArrayList<>();
        List<List<IChartPlotPoint>> yValuesBottom = new ArrayList<>();
        boolean sortBottom = true;
        boolean sortTop = true;

        // Build up a list of all the x values crossed with the y values.
        int indexSeries=0;
        for(IGraphDataSet graph : chartdata.graphs()) {
            boolean xBottom = !"top".equals(graph.getGraphXAxSide());
            List<Object> xValues = xBottom ? xValuesBottom : xValuesTop;
            List<List<IChartPlotPoint>> yValues = xBottom ? yValuesBottom : yValuesTop;

            // For base type "xy" with a subtype containing "markers", every point gets its own row
            // even when its x value repeats. Otherwise points with equal x share a row.
            boolean allowdups = "xy".equals(graph.getGraphBaseType()) && graph.getGraphSubtype().contains("markers");
            for(Iterator itSer = graph.getSeries().iterator(); itSer.hasNext(); ) {
                IChartSeries ser = (IChartSeries) itSer.next();
                IChartPlotPoint[] points = ser.getPlotPoints();
                for(IChartPlotPoint point : points) {
                    Object x = EvsavoWrapper.box(point.getObject(0));

                    List<IChartPlotPoint> y;
                    // Example: series 0 has points at x=1 and x=2 and series 1 has points at x=2
                    // and x=3, on one side. The x values become [1,2,3] and the rows
                    // [[p0],[p0,p1],[null,p1]] before padding.
                    if (!allowdups && xValues.contains(x))
                        y = yValues.get(xValues.indexOf(x));
                    else {
                        xValues.add(x);
                        y = new ArrayList();
                        yValues.add(y);
                    }
                    // The row is extended with nulls so this series' slot exists before it is set.
                    while(y.size()<=indexSeries)
                        y.add(null);
                    y.set(indexSeries, point);
                }
                indexSeries++;
            }
            // One graph whose type info disables x sorting is enough to turn sorting off for its
            // whole side.
            ChartTypeInfo nodeInfo = ChartTypeMaps.chartTypeInfos.get(ChartTypeMaps.chartTypeByName.get(graph.getGraphBaseType()));
            if(!nodeInfo.getSortX()){
                if(xBottom){
                    sortBottom = false;
                }else{
                    sortTop = false;
                }
            }
        }

        // Pad every row to the total number of series.
        if(yValuesTop.size()>0){
            // Rows created before later series existed are padded to the final series count, so
            // every row has the same length.
            for (List<IChartPlotPoint> y : yValuesTop) {
                while(y.size()<indexSeries)
                    y.add(null);
            }
        }
        if(yValuesBottom.size()>0){
            for (List<IChartPlotPoint> y : yValuesBottom) {
                while(y.size()<indexSeries)
                    y.add(null);
            }
        }

        // x values and rows are paired before sorting so that they move together and stay aligned.
        List<Pair<Object, List<IChartPlotPoint>>> valuesTop = new ArrayList<>();
        for(int i=0; i<xValuesTop.size(); i++)
            valuesTop.add(new Pair<>(xValuesTop.get(i), yValuesTop.get(i)));
        List<Pair<Object, List<IChartPlotPoint>>> valuesBottom = new ArrayList<>();
        for(int i=0; i<xValuesBottom.size(); i++)
            valuesBottom.add(new Pair<>(xValuesBottom.get(i), yValuesBottom.get(i)));
        // sort the x axis values if necessary.
        if(sortTop)
            valuesTop.sort(new XValueComparator());
        if(sortBottom)
            valuesBottom.sort(new XValueComparator());
        return new Pair<>(valuesTop, valuesBottom);
    }

    private static class XValueComparator implements Comparator {

        /**
         * Null pairs or null x values compare as equal. Numbers are compared with NumberUtils, and
         * Dates are compared as EvsavoDateTime. Any other mix falls back to comparing their
         * strings, so 10 against "9" sorts 10 first because "1" precedes "9".
         */
        public int compareAxisValues(Pair<Object, List<IChartPlotPoint>> p1, Pair<Object, List<IChartPlotPoint>> p2) {
            if (p1 == null || p2 == null)
                return 0;
            Object o1 = p1.first;
            Object o2 = p2.first;

            if (o1 == null || o2 == null)
                return 0;

            o1 = EvsavoWrapper.unbox(o1);
            o2 = EvsavoWrapper.unbox(o2);

            if (o1 instanceof Number && o2 instanceof Number) {
                return NumberUtils.compare((Number) o1, (Number) o2, true);
            }

            if (o1 instanceof Date && o2 instanceof Date) {
                o1 = new EvsavoDateTime((Date) o1);
                o2 = new EvsavoDateTime((Date) o2);
            }
            if (o1 instanceof EvsavoDateTime && o2 instanceof EvsavoDateTime) {
                return ((EvsavoDateTime) o1).compareTo(o2);
            }

            DebugException2.breakIfDebug();
            return o1.toString().compareTo(o2.toString());
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Raw Comparator entry point; it casts both arguments to axis pairs, so only the pair
            // lists built in buildAxisMatrix should be sorted with it.
            return compareAxisValues((Pair<Object, List<IChartPlotPoint>>) o1, (Pair<Object, List<IChartPlotPoint>>) o2);
        }
    }
}
