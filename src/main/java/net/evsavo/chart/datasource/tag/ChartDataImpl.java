package net.evsavo.chart.datasource.tag;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Log;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Generates the source data for a chart. It takes a ChartTag and
 * extracts all the data needed for all the graphs.
 */
public class ChartDataImpl {

    /**
     * Shared logger; ChartDataSetImpl also writes its warnings here.
     */
    public static Log log = Log.getLogger(ChartDataImpl.class);

    private final ReportProperties properties;

    private ChartDataSetImpl dataSet;

    /**
     * Create a new ChartData.
     * @param node            DataSourceNode we are working on.
     * @param tag            Tag that describes what this chart is doing.
     * @param nodeStack            the nodes of the enclosing scopes.
     * @param locale            Locale we do things in for the report we are working on.
     * @param properties        the report properties.
     * @throws DataSourceException Thrown if the data source goes bad.
     */
    @SuppressWarnings("unchecked")
    public ChartDataImpl(DataSourceNode node, ChartTag tag, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws DataSourceException {
        // Stored for the caller; the shown methods never read it.
        this.properties = properties;
        try {
            // All data is gathered eagerly here, so every select runs when the chart data is
            // constructed rather than on first access.
            dataSet = new ChartDataSetImpl(node, tag, nodeStack, locale);
        } catch (TagException ex) {          // problem in tag - should not ever happen...
            // A tag problem is rethrown as a DataSourceException so callers only handle one
            // checked exception type.
            throw new DataSourceException(ex.getMessage(), ex, 22);
        }
    }

    public IChartDataSet getData() throws DataSourceException {
        return dataSet;
    }

    /**
     * Convert a select statement (the appropriate data, no quotes) to its correct value in the
     * given context. Will return only one value. If the select fails, it is retried with a leading quote.
     * @param node            the node to evaluate the select on.
     * @param datasource    root of the data or "" for primary data. Is always just the
     *                    datasource name (no child bits).
     * @param select        standard select, less quotes (ie - not quoted).
     * @param stack            the nodes of the enclosing scopes.
     * @param type            the data type to convert to, or null/empty for none.
     * @param locale        the current locale.
     * @return the value for the given context.
     * @throws DataSourceException for any datasource problems.
     */
    public static Object convertSelect(DataSourceNode node, String datasource, String select, DataSourceNode[] stack, String type, Locale locale) throws DataSourceException {
        try {
            // First attempt uses the select exactly as given.
            return EvsavoWrapper.unbox(evaluateSelect(node, datasource, select, stack, type, locale));
        } catch (DataSourceException e) {
            // Any DataSourceException from the first attempt triggers one retry with a single
            // leading quote prepended; if that also fails, the second exception propagates and the
            // first is lost.
            return EvsavoWrapper.unbox(evaluateSelect(node, datasource, "'" + select, stack, type, locale));
        }
    }

    /**
     * Convert a select statement (the appropriate data, no quotes) to its correct value in the
     * given context. Will return only one value.
     * @param node            the node to evaluate the select on.
     * @param datasource    root of the data or "" for primary data. Is always just the
     *                    datasource name (no child bits).
     * @param select        standard select, less quotes (ie - not quoted).
     * @param stack            the nodes of the enclosing scopes.
     * @param type            the data type to convert to, or null/empty for none.
     * @param locale        the current locale.
     * @return the value for the given context.
     * @throws DataSourceException for any datasource problems.
     */
    private static Object evaluateSelect(DataSourceNode node, String datasource, String select, DataSourceNode[] stack, String type, Locale locale) throws DataSourceException {
        // An empty select short-circuits to an empty string without touching the data source, even
        // when a type was requested.
        if (select.length() == 0)
            return "";
        Map map = new HashMap();
        map.put("select", select);
        if (type != null && type.length() > 0)
            map.put("type", type);
        // An empty datasource name means the primary data, so the key is left out rather than set
        // to "".
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        // A null locale falls back to the report default, so the formatting calls below always get
        // a locale.
        if (locale == null)
            locale = EvsavoReports.getDefaultLocale();
        try {
            // note this is an output tag that were generating on-the-fly. We are tagging it as usecontext=true
            // and inChart=false. This should give us the correct output given the context.
            Object val = EvsavoWrapper.unbox(node.getOut(new OutTag(map, true, false), stack, locale, null));
            // Null results and untyped requests are returned as the data source produced them.
            if (val == null || type == null || type.length() == 0)
                return val;
            if (type.equals("NUMBER") || type.equals("CURRENCY") || type.equals("PERCENT")) {
                // Values already numeric are kept as they are; only other values go through text
                // parsing.
                if (val instanceof Number)
                    return val;
                // Non-numeric values are converted via their toString() form, so parsing follows
                // the given locale.
                return StringTagFormatter.dataToRaw(val.toString(), type, "", locale, false);
            } else if (type.equals("DATE") || type.equals("TIME") || type.equals("BOTH")) {
                // Date types accept EvsavoDateTime, Date or Calendar directly; anything else is
                // parsed from text.
                if (val instanceof EvsavoDateTime)
                    return val;
                else if (val instanceof Date)
                    return new EvsavoDateTime((Date) val);

                else if (val instanceof Calendar)
                    return new EvsavoDateTime((Calendar) val);
                else
                    return StringTagFormatter.dataToRaw(val.toString(), type, "", locale, false);
            } else
                return val;
        } catch (TagException te) {
            // Tag errors use code 21, other failures code 22.
            throw new DataSourceException(te.getMessage(), te, 21);
        } catch (Exception ex) {
            // A DataSourceException is rethrown unchanged so its original code is kept instead of
            // being rewrapped as 22.
            if (ex instanceof DataSourceException)
                throw (DataSourceException) ex;
            throw new DataSourceException(ex.getMessage(), ex, 22);
        }
    }

    /**
     * Parses text into a Long, or a Double if it contains a '.'; null or empty gives 0L.
     * Long.decode also accepts hex ("0x1F" gives 31) and a leading 0 means octal ("010" gives 8).
     * Numbers written with an exponent but no dot, such as "1e3", fail.
     */
    static Number parseNumber(String number) {
        try {
            if (number == null || number.length() == 0)
                return Long.valueOf(0);
            if (number.indexOf('.') == -1)
                return Long.decode(number);
            else
                return Double.valueOf(number);
        } catch (Exception ex) {
            // Any parse failure, including Long overflow, is reported as an
            // IllegalArgumentException that carries the input text.
            throw new IllegalArgumentException("Could not convert " + number + " to a number", ex);
        }
    }
}
