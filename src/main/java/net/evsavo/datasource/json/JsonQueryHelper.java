package net.evsavo.datasource.json;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.internal.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.Pair;
import net.evsavo.util.StringUtils;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * The query helper for JSON data sources.
 */
public class JsonQueryHelper implements IDataSourceQueryHelper  {

    private JsonDataSource dsp;
    private Object jsonDOM;
    private final ReportProperties properties;

    /**
     * Wrap the specified stream (standard CTOR which only allows one query).
     *
     * @param stream The stream over the JSON to query.
     * @param encoding The encoding of the JSON in the stream.
     * @param properties The options/API values for this report (so raw expressions can use them).
     * @throws net.evsavo.env.DataConnectionException on any error.
     */
    public JsonQueryHelper(InputStream stream, String encoding, JsonDataSource dsp, ReportProperties properties) throws DataConnectionException{
        this.properties = properties;
        try {
            if (StringUtils.isNullOrEmpty(encoding))
                encoding = "utf-8";
            if (encoding.equalsIgnoreCase("utf-8"))
                stream = FileUtils2.skipBom(stream);
            jsonDOM = Configuration.defaultConfiguration().jsonProvider().parse(stream, encoding);
        } catch (IOException e) {
            throw new DataConnectionException("Error reading JSON");
        }
        this.dsp = dsp;
    }

    /**
     * Run a query and return the resultSet internal representation of that query.
     * @param query the query to get results from.
     * @param tagType_ The tag type we are working with (BITMAP or OUT).
     * @return The internal result set.
     * @throws DataSourceException If the query fails.
     */
    @Override
    public IDataSourceResultSet getQueryResults(String query, String tagType_) throws DataSourceException{
        //If there is a evsavo extension, remove it from the query string.
        int limitInt = Integer.MAX_VALUE;

        // Both positions are taken before either extension is cut out. They are used only to
        // decide which extension runs first, not as offsets into the shortened query.
        int limitIndex = query.indexOf(".limit");
        int orderbyIndex = query.indexOf(".orderby(");
        String orderby = null;
        // A forEach's sort attribute arrives as " order by key [descending]" (ForEachTag); it is
        // applied as the .orderby extension, on its first key, before any .limit.
        if (query.contains(" order by ")) {
            String[] key = query.substring(query.indexOf(" order by ") + 10).trim().split("[\\s,]+");
            query = query.substring(0, query.indexOf(" order by "));
            orderbyIndex = 0;
            orderby = key[0] + (key.length > 1 && "descending".equalsIgnoreCase(key[1]) ? ",-1" : ",1");
        }

        if (query.contains(".limit(")) {
            int endLimit = query.indexOf(")", limitIndex);
            String limitStr = query.substring(limitIndex,endLimit);
            query = query.substring(0, limitIndex) + query.substring(endLimit + 1);
            // substring(7) drops the ".limit(" prefix, so ".limit( 5 )" yields 5 after the trim. A
            // non-numeric value throws NumberFormatException from this method.
            limitInt = Integer.parseInt(limitStr.substring(7).trim());
        }
        if (query.contains(".orderby(")) {
            int endOrderby = query.indexOf(")", orderbyIndex);
            // The offset 9 skips ".orderby(", so ".orderby(['name'],-1)" leaves "['name'],-1" for
            // applyOrderby to split.
            orderby = query.substring(query.indexOf(".orderby") + 9, endOrderby);
            // The position is looked up again because cutting out .limit above may have shifted
            // .orderby to the left.
            query = query.substring(0, query.indexOf(".orderby")) + query.substring(endOrderby + 1);
        }

        List resultList = new ArrayList();
        List pathResults = new ArrayList();  //used for getting the path list
        try {
            // The same query is run twice, once for values and once for paths, so both lists must
            // come out in the same element order for the pairing below to match.
            ExecuteJsonPathQuery(tagType_, resultList, query, JsonDataSource.QueryMode.RESULTS);
            ExecuteJsonPathQuery(tagType_, pathResults, query, JsonDataSource.QueryMode.PATH_LIST);
        } catch (Exception e) {
            if (e instanceof DataSourceException)
                throw (DataSourceException) e;
            else
                throw new DataSourceException("Failed to evaluate jpath expression", query, e, 1);
        }
        List<Pair<Object,String>> records = new ArrayList<Pair<Object,String>>();

        //Merge both lists, into one list of pairs.
        for (int i = 0; i < resultList.size(); i++) {
            Object result = resultList.get(i);
            // Records are paired with path-list entries by index. When the path list is shorter,
            // every remaining result reuses the last path. An empty path list with a non-empty
            // result list throws IndexOutOfBoundsException here.
            String path = pathResults.size() > i ? pathResults.get(i).toString() : pathResults.get(pathResults.size() - 1).toString();
            records.add(new Pair<Object, String>(result, path));
        }

        //apply limit and sort if evsavo extensions were used.
        //This returns a merge of the two, so when we create the query result, it will have a list of values and a list of corresponding jpaths
        records = applyEvsavoJPathExtensions(limitInt, limitIndex, orderbyIndex, orderby, records);

        return createJsonResultSet(records, query, tagType_); //params are the same as if there are no path lists.
    }

    private void ExecuteJsonPathQuery(String tagType, List results, String query, JsonDataSource.QueryMode mode)
            throws DataSourceException {

        try {
            Object rawResult = read(query, mode);

            //Rebuild query results, ignore images. Use the actual type to determine if this is an embedded image
            if (rawResult instanceof JSONArray && !tagType.equals("BITMAP")) {
                for (int i = 0; i < ((List) rawResult).size(); i++) {
                    results.add(((List) rawResult).get(i));
                }
            } else if (rawResult != null) {
                results.add(rawResult);
            }
        } catch (ClassCastException cce)
        {
            //Read the query result again as a single object.
            Object outObj = null;
            try {
                //force to pull JPATH
                DebugException2.breakIfDebug();
                JsonPath path = JsonPath.compile(query);
                outObj = path.read(jsonDOM);
            } catch (Exception e) {
                //Invalid JPATH.
                throw new DataSourceException("Invalid file!\n", e, 0);
            }
            results.add(outObj);
        }
    }

    private Object read(String query, JsonDataSource.QueryMode mode) {
        if (mode == JsonDataSource.QueryMode.PATH_LIST) {
            try {
                JsonPath path = JsonPath.compile(query);
                // AS_PATH_LIST makes the library return the normalized path of each match instead
                // of its value.
                return path.read(jsonDOM, Configuration.builder().options(Option.AS_PATH_LIST).build());
            } catch (PathNotFoundException e) {
                // A missing path yields an empty Java array, not a JSONArray, so
                // ExecuteJsonPathQuery adds it as one single result.
                return new JSONArray[]{};
            }
        } else {
            try {
                JsonPath path = JsonPath.compile(query);
                return path.read(jsonDOM);
            } catch (Exception e) {
                // Any value-read failure becomes null, and null adds nothing to the results. A bad
                // query therefore gives an empty value list rather than an exception.
                return null;
            }
        }
    }

    /*
    Applies .limit and .orderby in the order in which they appear in the query.
     */
    private List<Pair<Object,String>> applyEvsavoJPathExtensions(int limitInt, int limitIndex,
                                                      int orderbyIndex, String orderby, List toRet) throws DataSourceException {
        // Whichever extension comes earlier in the query is applied first. For example, limit then
        // orderby sorts only the first N records.
        if (limitIndex > -1 && orderbyIndex > -1) { //both .orderby and .limit are specified.
            if (limitIndex < orderbyIndex) { //.limit is done first
                toRet = applyLimit(toRet, limitInt);
                return applyOrderby(toRet, orderby);
            } else { //.orderby done first
                toRet = applyOrderby(toRet, orderby);
                return applyLimit(toRet, limitInt);
            }
        } else if (limitIndex > -1) { //only limit was specified
            return applyLimit(toRet, limitInt);
        } else if (orderbyIndex > -1) { //only orderby was specified
            return applyOrderby(toRet, orderby);
        }
        return toRet;
    }

    //Keeps only the first limit records; a list emptied this way gets a single null entry.
    private List<Pair<Object,String>> applyLimit(List<Pair<Object,String>> records, int limit) {
        int size = records.size();
        if (limit < size) {
            // Removing at index limit repeatedly drops the tail. For example, size 5 with limit 2
            // removes 3 times, keeping indexes 0 and 1.
            for (int i = 0; i < size - limit; i++)
                records.remove(limit);
            // Only a limit of 0 or less can empty the list. The single null record then reaches
            // the result set instead of no rows.
            if (records.isEmpty()) //replace with null
                records.add(null);
        }
        return records;
    }

    private List<Pair<Object,String>> applyOrderby(List<Pair<Object,String>> records, String orderby) throws DataSourceException {
        List<Pair<Object,String>> result = new ArrayList();
        List<Pair<Object,String>> missingDesiredField = new ArrayList<Pair<Object,String>>();
        JsonDataSource.SortingComparer comparer = new JsonDataSource.SortingComparer();
        int comma = orderby.indexOf(",");
        // The text after the comma is the direction. A positive value sorts ascending and a
        // negative one descending. With no comma, comma is -1 and the whole text is parsed as the
        // number.
        int order = Integer.parseInt(orderby.substring(comma + 1).trim());
        String field = orderby.substring(0, comma);

        //Parsing for ['field name']
        if (field.startsWith("['") && field.endsWith("']")) {
            field = field.substring(2, field.length() - 2);
        }

        //this has to remove all items that do not have the desired field
        ListIterator<Pair<Object,String>> it = records.listIterator();
        while (it.hasNext()) {
            Pair<Object,String> pairOn = it.next();
            // The comparison reads the record itself (first); the path is in second.
            Object itemOn = pairOn.first;
            if (itemOn instanceof Map) {
                itemOn = ((Map) itemOn).get(field);
            }
            if (itemOn == null) {
                // no such field?!?, remove it
                missingDesiredField.add(pairOn);
                // Items without the field are set aside and appended after the sorted ones in
                // their original order.
                it.remove();
            }
        }

        // This is a selection sort at O(n²). Each pass moves the first-ranked remaining record
        // into result, and ties keep the earlier record.
        while (!records.isEmpty()) {
            it = records.listIterator();
            Pair<Object,String> toBeAdded = it.next();
            Object toBeAddedItem = toBeAdded.first;

            if (toBeAddedItem instanceof Map) {
                toBeAddedItem = ((Map) toBeAddedItem).get(field);
            }

            while (it.hasNext()) {
                Pair<Object,String> inspecting = it.next();
                Object inspectingItem = inspecting.first;
                if (inspectingItem instanceof Map) {
                    inspectingItem = ((Map) inspectingItem).get(field);
                }
                //check the field, set toBeAdded to this one if it comes first in the requested order
                int comparison;
                try {
                    comparison = comparer.compare(toBeAddedItem, inspectingItem);
                } catch (ClassCastException e) {
                    // Values that SortingComparer cannot compare with each other, such as a Date
                    // and a String, abort the whole query.
                    throw new DataSourceException("Error occured while sorting the list!", e, 0);
                }
                if (order * comparison > 0) {
                    toBeAdded = inspecting;
                    toBeAddedItem = toBeAdded.first;
                    if (toBeAddedItem instanceof Map) {
                        toBeAddedItem = ((Map) toBeAddedItem).get(field);
                    }
                }
            }

            //add the lowest / highest (decending vs assending)
            result.add(toBeAdded);
            // remove(Object) drops the first equal element, which is the chosen record unless an
            // earlier one compares equal to it.
            records.remove(toBeAdded);
        }

        //re-add all that were deleted for not having the desired field
        result.addAll(missingDesiredField);

        return result;
    }

    /**
     * Given a query string (aka SQL text string), we substitute in the
     * parameters, doing any needed quoting/escaping.
     *
     * @param queryParts The parts of the SQL (the parameters are points between). These can be objects or Strings.
     * @param params The list of parameters. These can be objects or Strings.
     * @param query The query as a simple string
     * @param vars A list of the substituted values.
     * @return sql   The replacement string for sql.
     * @throws net.evsavo.env.DataSourceException on any error.
     */
    @Override
    public String substituteVariables(String[] queryParts, Object[] params, String query, List<VarResults> vars) throws DataSourceException{
        for(int i=0; i<params.length; i++) {
            int idx = query.indexOf("~^|");
            int mode = getParamMode();
            // When a var exists for this index and the mode is neither 1 nor 2, nothing is quoted.
            // Otherwise quoting happens only if the token is not right after '.' or '[', that is,
            // not a path step.
            boolean quoteIt = (i<vars.size() && mode != 2 && mode != 1 ? false : idx > 0 && query.charAt(idx-1) !='.' && query.charAt(idx-1) != '[');
            Object param = params[i];

            if (param instanceof JsonResultRow)
            {
                // A row parameter is replaced by its unique path and spliced in as a path,
                // unquoted.
                param = ((JsonResultRow)param).getUniquePath();
                quoteIt = false;
            }

            if (param instanceof JsonResultSet){
                // A result set is quoted only when its resolved value is a String. This assumes
                // vars has an entry for this index.
                quoteIt = vars.get(i).getResultValue() instanceof String;
                param = ((JsonResultSet) param).query;
            }

            //If the value is already an int, cancel quote mode;
            if (param instanceof Number)
                quoteIt = false;
            if (param instanceof Boolean){
                quoteIt = false;
            }
            query = replaceParam(query, param, quoteIt);
        }

        return query;
    }

    /**
     * Get the API setting for how parameters are quoted.
     * @return The parameter mode.
     */
    private int getParamMode()
    {
        return properties.getApiInt("sql.parameters");
    }

    //splits text into bracketed parts and the plain text between them
    private static Pattern paramPattern = Pattern.compile("\\[(?:[^\\]]*)\\]|([^\\[\\]]+(?:\\s+[^\\[\\]]+)*)");

    // Replaces the parameter holder within the query (Known as replacement token ~^|) with its value
    private String replaceParam(String text, Object param, boolean quoteIt) throws DataSourceException {
        final int ind = text.indexOf("~^|");
        if (ind == -1)
            return text;
        String str;

        if (param instanceof IDataSourceResultSet){
            param = ((IDataSourceResultSet)param).getResultSetQuery();
            quoteIt = false;
        }
        if (param instanceof DataSourceResultRow) {
            param = ((IDataSourceResultRow) param).getValue(1, "");
        }

        if (!(param instanceof String) && !(param instanceof Number) && (param != null))
            param = param.toString();

        if (quoteIt && (param instanceof String)) {
            str = (String)param;
            // Numeric text is inserted as a bare number: text with a '.' becomes a Double,
            // anything else a Long. If parsing fails, the text stays a quoted string.
            if (NumberUtils.isNumeric(str)) {
                try {
                    //Remove quotes and keep the string / double values.
                    if (str.contains("."))
                        param = Double.parseDouble(str);
                    else
                        param = Long.parseLong(str);
                    quoteIt = false;

                } catch (Exception e) { //int/doubel parsing failed.

                }
            }
        }

        // A null parameter is inserted as empty text.
        Matcher match = paramPattern.matcher(param == null ? "" : param.toString());
        StringBuffer buf = new StringBuffer();
        while (match.find()) {
            str = match.group();
            if (str.startsWith("[")) {
                buf.append(str);
            } else {
                buf.append(Utils.escape(str, true));
            }
        }
        str = buf.toString();
        // Text that already starts with a quote is not wrapped a second time.
        if (!str.startsWith("'") && quoteIt)
            str = "'" + str + "'";

        String toRet;
        // The token is 3 characters. The else branch covers a token at the very end of the text.
        if (text.length() > ind + 3)
            toRet = text.substring(0, ind) + str + text.substring(ind + 3);
        else
            toRet = text.substring(0, ind) + str;
        return toRet;
    }

    /**
     * Given an object, return a string representing that object. If not possible, throw an exception.
     *
     * @param obj The object. Can be null.
     * @return The string value of the object. Will be null if and only if the passed object is null.
     * @throws DataSourceException on any error.
     */
    @Override
    public String valueToString(Object obj) throws DataSourceException
    {
        if (obj == null)
            return null;
        else if (obj instanceof String)
            return (String)obj;
        else if (obj instanceof JsonResultRow)
        {
            DebugException2.breakIfDebug();
            obj = ((JsonResultRow)obj).getValue(1, "");
        }

        if (obj instanceof JsonResultSet) {
            // Only the first row of a result set is used. An empty set gives null.
            JsonResultRow res = (JsonResultRow)((JsonResultSet)obj).getFirst();
            if (res == null)
                return null;
            obj = res.getValue(1, "");
        }

        return obj.toString();
    }

    /**
     * Select the list of nodes in the given result set.
     *
     * @param rs    The result set.
     * @return An iterator over the selected nodes.
     */
    @Override
    public Iterator selectNodes(IDataSourceResultSet rs) {
        if (rs != null)
            return rs.getRowIterator();
        else
            return Collections.emptyList().iterator();
    }

    /**
     * Given an object, true if that object can be iterated over (i.e. a list).
     *
     * @param obj The object.
     * @return True if the object can be iterated over.
     */
    @Override
    public boolean isValidSet(final Object obj) {
        if (obj instanceof JsonResultSet)
            return true;
        return false;
    }

    @Override
    public String getValueFromKey(Object o) {
        return o.toString();
    }

    /**
     * Return true if the query string is a valid query/selection for this data source.
     *
     * @param qry   The query string.
     * @return true if the query string is a valid query/selection for this data source.
     */
    @Override
    public boolean isValidQuery(String qry) {
        return StringUtils.isJsonSelect(qry);
    }

    /**
     * Fix the query, for example, changing XPATH to SQL.
     *
     * @param query  The original query.
     * @param resultRow The result row/node we want to apply the query to.
     * @return The query, with fixes.
     */
    @Override
    public String fixQuery(String query, IDataSourceResultRow resultRow)
    {
        return query;
    }

    /**
     * With PostgreSQL, the values from a query (i.e. series) return results in a different format than what we want.
     * So this method gets a pure query without any leading/trailing junk.
     * <p>Note: For some formats, like XML, all this does it return the query.
     *
     * @param query The original query.
     * @return The query, cleaned up.
     */
    @Override
    public Object resultSetToString(final String query)
    {
        return query;
    }

    public JsonResultSet createJsonResultSet(List resultList, List pathList, String query, String tagType){
        return new JsonResultSet(resultList, pathList, query, tagType);
    }
    public JsonResultSet createJsonResultSet(List<Pair<Object,String>> records, String query, String tagType)
    {
        return new JsonResultSet(records, query, tagType);
    }

}
