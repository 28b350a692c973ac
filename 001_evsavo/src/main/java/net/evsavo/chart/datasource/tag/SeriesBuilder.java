package net.evsavo.chart.datasource.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberChecker;

/**
 * This utility class is designed to build series objects from datasource and chart tag
 * information.
 */
class SeriesBuilder {
  ArrayList series = new ArrayList();
  
  public SeriesBuilder(DataSourceIterator itGraphSelect, int indexGraph, ChartTag tag, DataSourceNode[] seriesDSNodeStack,
      Locale locale, DataSourceNode[] stack, ArrayList nullSerNameImplList, HashMap serNameImplMap,
      int numColumns, boolean shouldSumRows) throws DataSourceException, TagException {
    // The iterator is consumed here and not closed; series keep the iterator's order.
    while (itGraphSelect.hasNext()) {
      series.add(buildSeries((DataSourceNode)itGraphSelect.next(), indexGraph, tag, seriesDSNodeStack,
          locale, stack, nullSerNameImplList, serNameImplMap, numColumns, shouldSumRows));
    }
  }
  
  public Iterator getSeries() {
    return series.iterator();
  }
 
  /**
   * Overwrites the last slot of seriesDSNodeStack with the current node, so the caller's array is
   * mutated and must have at least one slot.
   */
  private ChartSeries buildSeries (DataSourceNode graphSelectNodeOn, int indexGraph, ChartTag tag, DataSourceNode[] seriesDSNodeStack,
      Locale locale, DataSourceNode[] stack, ArrayList nullSerNameImplList, HashMap serNameImplMap,
      int numColumns, boolean shouldSumRows) throws DataSourceException, TagException {
    String propSeriesSelect = ChartTag.indexProperty("graph{0}-series-select", indexGraph);
    String propSeriesFormat = ChartTag.indexProperty("graph{0}-series-format", indexGraph);
    String propDataSelect = ChartTag.indexProperty("graph{0}-rows-select", indexGraph);

    seriesDSNodeStack[seriesDSNodeStack.length - 1] = graphSelectNodeOn; 
    Object seriesName = ChartDataImpl.convertSelect(graphSelectNodeOn, tag.getDatasource(),
        tag.getAttribute(propSeriesSelect), seriesDSNodeStack, null, locale);
    // An empty series name is treated the same as no name, so such series land in
    // nullSerNameImplList.
    String name = (seriesName == null ? null : (seriesName.toString().equals("") ? null : seriesName.toString()));
    try {
      if ((name != null) && tag.containsAttribute(propSeriesFormat))
        name = (String)StringTagFormatter.rawToText(name, tag.getAttribute(propSeriesFormat), locale);
    } catch (EquationException ex) {
        throw new DataSourceException("process chart data", ex, 1);
    }

    List plotPointList = new ArrayList();
    if (!tag.containsAttribute(propDataSelect)) {
      // If there is no "rows" select, this node is the single plot point.
      addPlotPoint(plotPointList, graphSelectNodeOn, seriesDSNodeStack, numColumns, indexGraph, tag, locale, shouldSumRows);
    }
    else {
      Map map = new HashMap();
      // A leading "!" on the rows select is stripped before it is handed to the forEach tag.
      if (tag.getAttribute(propDataSelect).startsWith("!"))
      	map.put("select", tag.getAttribute(propDataSelect).substring(1));
      else
    	map.put("select", tag.getAttribute(propDataSelect));

      map.put("var", "data");
      if (tag.getDatasource().length() > 0)
        map.put("datasource", tag.getDatasource());

      // The forEach nesting level is one deeper than the caller's stack.
      ForEachTag forTag = new ForEachTag(map, false, stack.length + 1, false);
      DataSourceIterator itGraphRowsSelect;
      // A literal node has no rows of its own, so rows are taken from the parent node one level
      // down the stack when there is one.
      if (graphSelectNodeOn.isLiteralDataSourceNode() && seriesDSNodeStack.length > 1)
        itGraphRowsSelect = seriesDSNodeStack[seriesDSNodeStack.length - 2].iterator(forTag, seriesDSNodeStack);
      else
        itGraphRowsSelect = graphSelectNodeOn.iterator(forTag, seriesDSNodeStack);

      try {
        // loop through all rows and add each of them as points
        DataSourceNode[] graphRowsSelectStack = new DataSourceNode[seriesDSNodeStack.length + 1];
        System.arraycopy(seriesDSNodeStack, 0, graphRowsSelectStack, 0, seriesDSNodeStack.length);
        // With zero rows a single point of numColumns nulls is added, so the series is never
        // empty.
        if (!itGraphRowsSelect.hasNext()) {
          // add 'empty' point so the graph will show at least something
          Object[] emptyData = new Object[numColumns];
          plotPointList.add(new PlotPoint(Arrays.asList(emptyData), null, null));
        }
        
        while (itGraphRowsSelect.hasNext()) {
          DataSourceNode graphRowNodeOn = (DataSourceNode)itGraphRowsSelect.next();
          graphRowsSelectStack[graphRowsSelectStack.length - 1] = graphRowNodeOn;
          addPlotPoint(plotPointList, graphRowNodeOn, graphRowsSelectStack, numColumns, indexGraph, tag, locale, shouldSumRows);
        }
      }
      finally {
        // Closed even when a point fails to evaluate, so the iterator is released on every path.
        itGraphRowsSelect.close();
      }
    }

    String stockSubtype = "";
    if (tag.isStock(indexGraph))
      stockSubtype = tag.chartSubtype(indexGraph);
    // Columns of type 2 are parsed as dates or numbers here; if that fails for any point, the
    // unconverted list is kept.
    plotPointList = convertPoints(plotPointList, locale);
    IChartPlotPoint[] plotPointArray = new IChartPlotPoint[plotPointList.size()];
    plotPointArray = (IChartPlotPoint[])(IChartPlotPoint[])plotPointList.toArray(plotPointArray);  
    ChartSeries chartSeries = new ChartSeries(tag.getAxisSide(indexGraph), name, plotPointArray, stockSubtype,
        graphSelectNodeOn.getDataSourceProvider().getProperties());

    // record the series by its name
    if (name == null)
      nullSerNameImplList.add(chartSeries);
    else if (serNameImplMap.containsKey(name)) {
      ArrayList list = (ArrayList)serNameImplMap.get(name);
      list.add(chartSeries);
    }
    else {
      ArrayList list = new ArrayList();
      list.add(chartSeries);
      serNameImplMap.put(name, list);
    }
    
    return chartSeries;
  }
  
  /**
   * All or nothing: returns the input list unchanged when the first point has no type-2 column,
   * when any value fails to parse, or when the parsed types differ between points.
   */
  private List<IChartPlotPoint> convertPoints(List<IChartPlotPoint> points, Locale locale) {
	  try {
		  List<IChartPlotPoint> converted = new ArrayList<IChartPlotPoint>();
		  for (IChartPlotPoint point : points) {
			  List<Object> data = new ArrayList<Object>(point.getLength());
			  int count = 0; // number of elements that were parsed
			  for (int i = 0 ; i < point.getLength(); i++) {
		    	Object obj = point.getObject(i);
		        if (point.getType(i) == 2) {
		        	obj = parseValue(obj, locale);
		        	count++;
		        }
		        data.add(obj);
			  }
			  // Only the first point can reach this return with an empty converted list, since a
			  // later point with no type-2 column would already have differed from the first in
			  // type.
			  if (count == 0) return points;
			  IChartPlotPoint p = new PlotPoint(data, point.getErrUp(), point.getErrDown());
			  converted.add(p);
			  // throw a runtime exception if one of the datapoints contains a mixed bag of data types (i.e. String in one place, numeric in another, etc)
			  for (int i = 0 ; i < p.getLength(); i++) 
			    if(converted.get(0).getType(i) != p.getType(i)) throw new UnsupportedOperationException();
		  }
		  return converted;
	  } catch (UnsupportedOperationException ignored) {}
	  return points;
  }

  private Object parseValue(Object obj, Locale locale) {
    // try a date first, then a number
	  Object guess = EvsavoDateTime.tryParse(obj);
	  // tryParse is taken to return its argument unchanged when the value is not a date.
	  if (guess != obj) return guess;
	  Number num = NumberChecker.parseNumber(obj.toString(), locale);
	  if (num != null) return num;
	  // Neither a date nor a number: aborts the whole conversion in convertPoints.
	  throw new UnsupportedOperationException();
  }

  /**
   * For the current node pt this function creates a new IChartPlotPoint for the associated graph
   * using the information from the nodes specified in the chart tag and then adds the
   * new IChartPlotPoint to plotPointList
   * @param plotPointList an existing list of IChartPlotPoints
   * @param nodeOn the current DataSourceNode of a forRows iterator
   * @param stack the DataSourceNode stack needed by the DataSourceIterator to get the right data values 
   * @param numColumns the number of columns specified in the forRows tag
   * @param indexGraph the index or number of the graph tag that is currently being processed
   * @param tag the current chartTag
   * @param locale the Locale used if/when parsing the data and generate the chart
   * @param shouldSumRows if set to true, repeat values will be summed instead of plotted twice
   * @throws DataSourceException
   */
  private void addPlotPoint(List plotPointList, DataSourceNode nodeOn, DataSourceNode[] stack, int numColumns, int indexGraph, ChartTag tag, Locale locale,
      boolean shouldSumRows) throws DataSourceException {
    List coordVals = new ArrayList();
    // The last column is not a coordinate; with numColumns 3, only data0 and data1 are read.
    int numCoords = numColumns - 1;
    
    for (int coordInd=0; coordInd<numCoords; coordInd++) {
      String propSelect = ChartTag.indexProperty("graph{0}-data{1}-select", indexGraph, coordInd);
      String propType = ChartTag.indexProperty("graph{0}-data{1}-type", indexGraph, coordInd);
      String propFormat = ChartTag.indexProperty("graph{0}-data{1}-format", indexGraph, coordInd);
      String coordSelect = tag.getAttribute(propSelect);
      
      if (tag.getAttribute(propType).equals("number")){
        Object coordVal = ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, "NUMBER", locale);
        // Only a string that is not an integer fails; "#VALUE!" becomes an empty string instead of
        // throwing. The != check against "" compares references, not contents.
        if (coordVal instanceof String && coordVal != "" && !((String)coordVal).isEmpty()){
          try {
            Integer.parseInt((String)coordVal);
          } catch (NumberFormatException E) {
            if (!"#VALUE!".equals(coordVal))
              throw new NumberFormatException("Non-numeric value found when number expected for chart axis: " + (String)coordVal);
            coordVal = "";
          }
        }
        coordVals.add(coordVal);
      }
      else if (tag.getAttribute(propType).equals("date")){        
    	coordVals.add(ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, "BOTH", locale));
      }
      else {
        Object coordVal = ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, null, locale);
        try {
          if (tag.containsAttribute(propFormat))
            coordVal = StringTagFormatter.rawToText(coordVal, tag.getAttribute(propFormat), locale);
        } catch (Exception ex) {
          throw new DataSourceException("process chart plot point", ex, 1);
        }
        coordVals.add(coordVal);
      }
    }
    
    Double errUp = null, errDown = null;
    // The error bar properties are always read with data index 1, whatever the coordinate count.
    String propErrUpSelect = ChartTag.indexProperty("graph{0}-data{1}-errup", indexGraph, 1);
    String propErrDownSelect = ChartTag.indexProperty("graph{0}-data{1}-errdown", indexGraph, 1);
    // Error bars are used only when both ends are present, and each must evaluate to a Number.
    if (tag.containsAttribute(propErrUpSelect) && tag.containsAttribute(propErrDownSelect)) {
      errUp = ((Number)ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), tag.getAttribute(propErrUpSelect), stack,
          "NUMBER", locale)).doubleValue();
      errDown = ((Number)ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), tag.getAttribute(propErrDownSelect), stack,
          "NUMBER", locale)).doubleValue();
    }
    
    // A row whose first coordinate is null adds no point.
    if (coordVals.size() > 0 && coordVals.get(0) != null) {
      PlotPoint newPt = new PlotPoint(coordVals, errUp, errDown);
      boolean isRepeatCategory = false;
      
      if (shouldSumRows) {      
        // check to see if current row's category is equal to any previous row's category
        // if yes, then sum the two points instead of adding it a second time
        for (int i = 0; i < plotPointList.size(); i++) {
          PlotPoint oldPt = (PlotPoint)plotPointList.get(i);
          // Rows are matched by the category in column 0; column 1 of every earlier point with
          // that category is summed as a double, so column 1 must be numeric.
          if (oldPt.getObject(0) != null && oldPt.getObject(0).equals(newPt.getObject(0))) {
            isRepeatCategory = true;
            oldPt.values[1] = oldPt.getNumber(1).doubleValue() + newPt.getNumber(1).doubleValue();
          }
        }
      }        
      
      if (!isRepeatCategory)
        plotPointList.add(newPt);
    }
  }  
}
