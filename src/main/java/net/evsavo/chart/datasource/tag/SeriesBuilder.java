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
import net.evsavo.util.number.NumberUtils;

/**
 * Builds one ChartSeriesImpl per node from the graph select iterator, in iteration order.
 */
class SeriesBuilder {
	ArrayList series = new ArrayList();;
	
	/**
	 * Creates a series for each of the series of data specified by our tag.
	 * @param itGraphSelect Data source iterator for the chosen graph group.
	 * @param indexGraph Index of the graph.
	 * @param tag The chart tag
	 * @param seriesDSNodeStack DS Node stack that we will do "select" against for the series.
	 * @param locale The current locale for this data.
	 * @param ancestors The DS Node stack for this chartDS, not counting itself.
	 * @param nullSerNameImplList the list to add any null-series-named implementations to.
	 * @param serNameImplMap  a hash mapping series names to series implementations.
	 * @param numColumns Number of columns to process, including X axis.
	 * @param shouldSumRows boolean as to if we should sum repeated rows.
	 * @throws DataSourceException
	 * @throws TagException
	 */
	public SeriesBuilder(final DataSourceIterator itGraphSelect, int indexGraph, final ChartTag tag, 
			final DataSourceNode[] seriesDSNodeStack, final Locale locale, final DataSourceNode[] ancestors, 
			final ArrayList nullSerNameImplList, final HashMap serNameImplMap, int numColumns, boolean shouldSumRows)
	throws DataSourceException, TagException{
        while (itGraphSelect.hasNext()) {
            series.add(buildSeries((DataSourceNode)itGraphSelect.next(), indexGraph, tag, seriesDSNodeStack, locale, ancestors, nullSerNameImplList, serNameImplMap, numColumns, shouldSumRows));
        }		
	}

	public Iterator iterator() {
		return series.iterator();
	}
	
    /**
     * Creates series based on each chart data group.
     * @param graphSelectNodeOn DataSource node corresponding to the current graph series group.
     * @param seriesDSNodeStack The DS Node stack for the series select.
     * @param nullSerNameImplList the list to add any null-series-named implementations to.
     * @param serNameImplMap  a hash mapping series names to series implementations.
     * @return the new series.
     * @throws DataSourceException
     */
    private ChartSeriesImpl buildSeries(DataSourceNode graphSelectNodeOn, int indexGraph, ChartTag tag, 
    		DataSourceNode[] seriesDSNodeStack, Locale locale, DataSourceNode[] ancestors, ArrayList nullSerNameImplList,
    		HashMap serNameImplMap, int numColumns, boolean shouldSumRows)
    throws DataSourceException, TagException{
        String propSeriesSelect = ChartTag.indexProperty("graph{0}-series-select", indexGraph);
        String propSeriesFormat = ChartTag.indexProperty("graph{0}-series-format", indexGraph);
        String propDataSelect = ChartTag.indexProperty("graph{0}-rows-select", indexGraph);

        List plotPointList = new ArrayList();

            // The last stack slot is overwritten with the current series node, so the caller's
            // array is changed on every series.
            seriesDSNodeStack[seriesDSNodeStack.length - 1] = graphSelectNodeOn;
            Object seriesName = ChartDataImpl.convertSelect(graphSelectNodeOn, tag.getDatasource(), tag.getAttribute(propSeriesSelect),
                seriesDSNodeStack, null, locale);
            // An empty series name is treated the same as no name.
            String name = ((seriesName == null) ? null
                                                : ((seriesName.toString().equals("") ? null : seriesName.toString())));
            try {
                if ((name != null) && tag.containsAttribute(propSeriesFormat))
                    name = StringTagFormatter.rawToText(name, tag.getAttribute(propSeriesFormat), locale);
            } catch (EquationException e) {
                throw new DataSourceException("process chart data", e, 1);
            }
            if (!tag.containsAttribute(propDataSelect)) {
            	// no group by clause
            	addPlotPoints(plotPointList, graphSelectNodeOn, seriesDSNodeStack, numColumns, indexGraph, tag, locale, shouldSumRows);

        	} else { 
        		// group by clause -- sub-group by each current select item
        		Map map = new HashMap();
        		// A leading "!" is stripped from the rows select before it is used as a for-each
        		// select.
        		if (tag.getAttribute(propDataSelect).startsWith("!"))
        			map.put("select",  tag.getAttribute(propDataSelect).substring(1));
        		else
        			map.put("select",  tag.getAttribute(propDataSelect));	//	TODO should check that attr start with $
        		map.put("var", "data");
        		if (tag.getDatasource().length() > 0)
        			map.put("datasource", tag.getDatasource());
        		// The for-each depth is one deeper than the chart's ancestors.
        		ForEachTag forTag = new ForEachTag(map, false, ancestors.length + 1, false);
        		DataSourceIterator itGraphRowsSelect;
        		// For a literal node the rows are selected from its parent node on the stack, when
        		// there is one.
        		if (graphSelectNodeOn.isLiteralDataSourceNode() && seriesDSNodeStack.length > 1)
        			itGraphRowsSelect = seriesDSNodeStack[seriesDSNodeStack.length - 2].iterator(forTag, seriesDSNodeStack);
        		else
        			itGraphRowsSelect = graphSelectNodeOn.iterator(forTag, seriesDSNodeStack);
        		try { 
        			// One slot longer than the series stack so the current row node can sit on
        			// top.
        			DataSourceNode[] graphRowsSelectStack = new DataSourceNode[seriesDSNodeStack.length + 1];
            		System.arraycopy(seriesDSNodeStack, 0, graphRowsSelectStack, 0, seriesDSNodeStack.length);
        			// With no rows the series still gets one point of all nulls, sized to
        			// numColumns.
        			if (!itGraphRowsSelect.hasNext()) {
        				// add at least one (empty) data point
        				Object[] emptyData = new Object[numColumns];
        				plotPointList.add(new ChartPlotPointImpl(Arrays.asList(emptyData), null, null));
        			}
        			while (itGraphRowsSelect.hasNext()) {
        				DataSourceNode graphRowNodeOn = (DataSourceNode) itGraphRowsSelect.next();
        				graphRowsSelectStack[graphRowsSelectStack.length - 1] = graphRowNodeOn;
        				addPlotPoints(plotPointList, graphRowNodeOn, graphRowsSelectStack, numColumns, indexGraph, tag, locale, shouldSumRows);
           			}
        		} finally {
            		// The rows iterator is closed even if adding points throws.
            		itGraphRowsSelect.close();
        		}
        	}

            String stockSubtype = "";
            if (tag.isStock(indexGraph))
            	stockSubtype = tag.chartSubtype(indexGraph);
            ChartSeriesImpl s;

    		// Must run before the array is built so the series gets the converted points when
    		// conversion succeeds.
    		plotPointList = convertPoints(plotPointList, locale);
            IChartPlotPoint[] plotPointArray = new IChartPlotPoint[plotPointList.size()];
            plotPointArray = (IChartPlotPoint[]) (plotPointList.toArray(plotPointArray));
            s = new ChartSeriesImpl(tag.getAxisSide(indexGraph), name, plotPointArray, stockSubtype, graphSelectNodeOn.getDataSourceProvider().getProperties());

            // series with a null name are saved in a separate list
            if (name == null) {
            	// Unnamed series are kept apart and are never merged by name.
            	nullSerNameImplList.add(s);
            } else {
                // Series sharing a name are collected into one list under that name, in build
                // order.
                if (serNameImplMap.containsKey(name)) {
                    ArrayList a1 = (ArrayList)serNameImplMap.get(name);
                    a1.add(s);
                } else {
                    ArrayList a1 = new ArrayList();
                    a1.add(s);
                    serNameImplMap.put(name, a1);
                }
            }
            return s;
    }

	/**
	 * Convert the string fields of the points to numeric/date as needed.
	 * @param points the existing plot points.
	 * @param locale the current locale.
	 * @return the list of points with fields converted or existing if no conversion.
	 */
	private List<IChartPlotPoint> convertPoints(List<IChartPlotPoint> points, Locale locale) {
		try {
			List<IChartPlotPoint> converted = new ArrayList<IChartPlotPoint>();
			for(IChartPlotPoint point : points) {
				List<Object> data = new ArrayList<Object>(point.getLength());
				int count = 0;
				for(int i = 0; i < point.getLength(); i++) {
					Object obj = point.getObject(i);
					// 2 is the string type
					if(point.getType(i) == 2 ) {
						obj = convertValue(obj,locale);
						count++;
					}
					data.add(obj);
				}
				// If any point has no string fields, the whole list is returned unconverted,
				// including points already converted.
				if(count == 0) return points;
				IChartPlotPoint p = new ChartPlotPointImpl(data, point.getErrUp(), point.getErrDown());
				converted.add(p);
				
				// check all points have same type for all columns as convert
				for(int i = 0; i < p.getLength(); i++) {
					// Every converted point must have the same column types as the first one, or
					// the original list is kept.
					if(converted.get(0).getType(i) != p.getType(i)) {
						throw new UnsupportedOperationException();
					}
				}
			}
			return converted;
		} catch(UnsupportedOperationException ignored) {
			return points;
		}
	}

	/**
	 * Convert the value to a date or number as needed, or throw if no conversion is possible.
	 * @param obj value to try to convert.
	 * @param locale current locale.
	 * @return the converted value.
	 * @throws UnsupportedOperationException
	 */
	private Object convertValue(Object obj, Locale locale) {
		Object guess = EvsavoDateTime.tryParse(obj);
		// A different object back means the date parse succeeded.
		if(guess != obj) return guess;
		Number num = NumberUtils.parseLocalized(obj.toString(), locale);
		if(num != null) return num;
		// Neither a date nor a number: the caller abandons all conversion.
		throw new UnsupportedOperationException(); 
	}

	/**
     * Adds one plot point to the plotPointsList.
     * @param plotPointList the plot point list to add it to for accumulation for the series.
     * @param nodeOn the current data node.
     * @param stack the data stack, including the current data point.
	 * @param numColumns Number of columns to process, including X axis.
     * @throws DataSourceException
     */
    private void addPlotPoints(final List plotPointList, final DataSourceNode nodeOn, final DataSourceNode[] stack, int numColumns,
    		int indexGraph, final ChartTag tag, Locale locale, boolean shouldSumRows)
    throws DataSourceException {
        List coordVals = new ArrayList();
        String coordSelect;
        String propSelect ;
        String propType ;
        String propFormat ;
        Object coordVal;

        // numColumns counts the X column, so one fewer coordinate select is read.
        int numCoords = numColumns - 1;
        for (int coordInd = 0; coordInd < numCoords; coordInd++) {
            propSelect = ChartTag.indexProperty("graph{0}-data{1}-select", indexGraph, coordInd);
            propType = ChartTag.indexProperty("graph{0}-data{1}-type", indexGraph, coordInd);
            propFormat = ChartTag.indexProperty("graph{0}-data{1}-format", indexGraph, coordInd);
        	coordSelect = tag.getAttribute(propSelect);

        	// Comparing on the attribute value throws NullPointerException if the type attribute
        	// is not set.
        	if (tag.getAttribute(propType).equals("number")) {
                coordVal = ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, "NUMBER", locale);
                if (coordVal instanceof String && !"".equals(coordVal)){
                    try{
                        // Only whole-number strings are accepted; a string such as "1.5" fails
                        // this parse.
                        Integer.parseInt((String)coordVal);
                    } catch (NumberFormatException e){
                        // The "#VALUE!" marker is turned into an empty value rather than failing
                        // the chart.
                        if ("#VALUE!".equals(coordVal))
                            coordVal = "";
                        else{
                            throw new java.lang.NumberFormatException("Non-numeric value found when number expected for chart axis: " + (String)coordVal);
                        }
                    }
                }
                coordVals.add(coordVal);
        	} else if (tag.getAttribute(propType).equals("date")) {
                coordVal = ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, "BOTH", locale);
                coordVals.add(coordVal);
        	} else {
                coordVal = ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), coordSelect, stack, null, locale);
                try {
                    if (tag.containsAttribute(propFormat))
                        coordVal = StringTagFormatter.rawToText(coordVal, tag.getAttribute(propFormat), locale);
                } catch (Exception e) {
                    throw new DataSourceException("process chart plot point", e, 1);
                }
                coordVals.add(coordVal);
        	}
        }

        //get the error bar ranges if they exist.  
    	Double errUp = null, errDown = null;
    	// The error bar attributes are always read from data index 1, whatever the coordinate.
    	String propErrUpSelect = ChartTag.indexProperty("graph{0}-data{1}-errup", indexGraph, 1);
    	String propErrDownSelect = ChartTag.indexProperty("graph{0}-data{1}-errdown", indexGraph, 1);
        // Error bars are used only when both ends are set; one alone is ignored.
        if (tag.containsAttribute(propErrUpSelect) && tag.containsAttribute(propErrDownSelect)) {
        	//we have both an error up and error down -- use both.  
        	//Otherwise leave them null.
            errUp = ((Number) (ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), tag.getAttribute(propErrUpSelect), stack, "NUMBER", locale))).doubleValue();
            errDown = ((Number) (ChartDataImpl.convertSelect(nodeOn, tag.getDatasource(), tag.getAttribute(propErrDownSelect), stack, "NUMBER", locale))).doubleValue();
        }
        // Rows with a null X value are dropped.
        if (coordVals.size() > 0 && coordVals.get(0) != null) {
        	//create the new plot point with the coordinate values that we just pulled
        	ChartPlotPointImpl newPt = new ChartPlotPointImpl(coordVals, errUp, errDown);


        	//If we should sum, look for other points with the same 
        	//x value, and add our new point's value to them.  If we find a matching point, set a flag that 
        	//we should *not* add this new point.
        	
        	boolean isRepeatCategory = false;  
        	if(shouldSumRows){
        		// Every earlier point with the same X gets the value added, not only the first
        		// one.
        		for(int i=0; i<plotPointList.size(); i++) {
        			ChartPlotPointImpl oldPt = (ChartPlotPointImpl)plotPointList.get(i);
        			if(oldPt.getObject(0) != null && oldPt.getObject(0).equals(newPt.getObject(0))) {
        				isRepeatCategory = true;
        				// Only column 1 is summed. A null or unparsable value in either point
        				// throws NullPointerException.
        				oldPt.data[1] = new Double(oldPt.getNumber(1).doubleValue() + newPt.getNumber(1).doubleValue());
        			}
        	 	}        		
        	}
        	
        	//If this point is not a repeated x value, just add the point to the graph
        	//that we are working on.
			if(!isRepeatCategory)
				plotPointList.add(newPt);
        }
    }


}
