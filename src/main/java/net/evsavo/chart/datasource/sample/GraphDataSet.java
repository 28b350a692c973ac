/*
 * Wraps a list of chart series and their column metadata for one graph, and reports the graph type
 * it was built with plus constant header, footer, subtitle, axis-side and date-range values. The
 * constructor copies the given series into a fresh list but keeps the metadata array as given.
 * getNumColumns sizes the table from the first point of the first series.
 */
package net.evsavo.chart.datasource.sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.chart.datasource.ColumnMetaData;

/**
 * Holds the sample series and column metadata of a single graph.
 */
class GraphDataSet implements IGraphDataSet
{

    /**
     * The series.
     */
    private List<IChartSeries> series;

    /**
     * The column metadata.
     */
    private ColumnMetaData[] columnMeta;


    /**
     * The graph overall type (line, pie, etc).
     */
    private String baseType;

    /**
     * The graph sub type (colors, etc).
     */
    private String subtype;


    /**
     * Create a Graph wrapper around series.
     */
    public GraphDataSet(String graphBaseType, String graphSubtype, IChartSeries[] seriesList, ColumnMetaData[] meta)
    {
        this.baseType = graphBaseType;
        this.subtype = graphSubtype;
        // A new list per instance keeps changes to one graph's list away from the array passed in,
        // though the series objects themselves stay shared; a null array leaves no series, so
        // getNumSeries returns 0.
        series = new ArrayList<IChartSeries>();
        if (seriesList != null)
            series.addAll(Arrays.asList(seriesList));
        columnMeta = meta;
    }


    public String getHeaderText()
    {
        return "";
    }


    public String getFooterText()
    {
        return "";
    }


    public String getSubtitle()
    {
        return "";
    }


    @Override
    public List<IChartSeries> getSeries()
    {
        return series;
    }


    @Override
    public int getNumSeries()
    {
        return series.size();
    }


    @Override
    public String getDateRange()
    {
        return null;
    }

    @Override
    public String getGraphFullType()
    {
        // Joins the two parts with a colon, e.g. base "stock" and subtype "ohlc" give
        // "stock:ohlc".
        return baseType + ":" + subtype;
    }


    @Override
    public String getGraphBaseType()
    {
        return baseType;
    }


    @Override
    public String getGraphSubtype()
    {
        return subtype;
    }


    @Override
    public String getGraphYAxSide()
    {
        return "left";
    }


    @Override
    public String getGraphXAxSide()
    {
        return "bottom";
    }


    /**
     * Counts the values in the first point of the first series and adds one for the series column,
     * e.g. {"category 1", 74} gives 3, matching categoryMeta's three entries; at least one series
     * with one point is required.
     */
    @Override
    public int getNumColumns()
    {
        // series, x, y
        return series.get(0).getPlotPoints()[0].getLength() + 1;
    }


    @Override
    public ColumnMetaData[] getColumnMetaData()
    {
        return columnMeta;
    }


    @Override
    public void close()
    {
        // no current action
    }
}
