package net.evsavo.datasource.json;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.number.NumberUtils;

import org.apache.commons.io.IOUtils;

/**
 * The base of our WDS-JPath API for json file import.
 */
public class JsonDataSource extends AbstractDataSource
{
    /**
     * Argument is a json connection string (which may point to a remote/local json file but can also be an actual json file).
     */
    public static final int MODE_CONNECTION_STRING = 1;
    /**
     * Argument is raw json text data. Typically used when data didn't fit in a connection string.
     */
    public static final int MODE_RAW_TEXT = 2;

    protected enum QueryMode {
        RESULTS, PATH_LIST
    }

    private static Log log = Log.getLogger(JsonDataSource.class);

    /**
     * Our query helper for this JSON file.
     */
    protected final JsonQueryHelper queryHelper;


    /**
     * Open the json (from a connection string or local file).
     *
     * @param jsonConnectionString Either a JSON file path or a well formed connection string
     * as defined in the user guide.
     * @param mode Determines whether we got raw data or a connection string (See JsonDataSource.MODE... contants).
     * @throws DataConnectionException  on any error.
     */
    public JsonDataSource(String jsonConnectionString, int mode) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("JsonDataSource(" + StringUtils.scrubPassword(jsonConnectionString) + "," + mode + ")");

        // The root node is created before parsing, so rootNode is set even if reading fails. Each
        // successful branch then creates it again.
        rootNode = makeDataNode(null);

        // Add default label if passed as the json path.
        if (!jsonConnectionString.contains("Url=") && mode != MODE_RAW_TEXT)
            jsonConnectionString = "Url=" + jsonConnectionString + ';';

        if (mode == MODE_RAW_TEXT)
        {
            try {
                // Raw text is always re-encoded and parsed as UTF-8, whatever the text declares.
                final InputStream stream = IOUtils.toInputStream(jsonConnectionString, "utf-8");
                queryHelper = makeQueryHelper(stream, "utf-8");
                stream.close();
                rootNode = makeDataNode(null);
            }
            catch (Exception e) {
                // Wrap with a data source exception
                log.warn("JsonDataSource(" + StringUtils.scrubPassword(jsonConnectionString) + ")", e);
                throw new DataConnectionException("Error reading " + StringUtils.scrubPassword(jsonConnectionString), e);
            }
        }
        else if (mode == MODE_CONNECTION_STRING)
        {
            // Treat a bare path as the Url.
            if (!jsonConnectionString.contains("="))
                jsonConnectionString = "Url=" + jsonConnectionString + ';';

            try {
                final BaseAccessProvider jsonProvider = AccessProviderFactory.getAccessProvider(jsonConnectionString);
                final BaseAccessProvider.Response jsonResponse = jsonProvider.readImport(jsonConnectionString, null);
                final InputStream jsonStream = jsonResponse.getStream();
                final String encoding = StringUtils.getConnectionStringProperty(jsonConnectionString, "Encoding");
                // Without an Encoding property the stream is read as UTF-8. For example,
                // "Url=a.json;Encoding=utf-16;" reads it as UTF-16.
                queryHelper = makeQueryHelper(jsonStream, (StringUtils.isNullOrEmpty(encoding) ? "utf-8" : encoding));
                // Streams are closed only on success. If parsing throws, the response is not
                // closed before the exception is wrapped.
                jsonStream.close();
                jsonResponse.close();
                rootNode = makeDataNode(null);
            }
            catch (Exception e) {
                // Wrap with a data source exception
                log.warn("JsonDataSource(" + StringUtils.scrubPassword(jsonConnectionString) + ")", e);
                // The connection string is scrubbed of passwords before it is logged or placed in
                // the exception.
                throw new DataConnectionException("Error reading " + StringUtils.scrubPassword(jsonConnectionString), e);
            }
        }
        else
            throw new DataConnectionException("Does not recognize mode " + mode);
    }

    /**
     * Open the json from the specified stream.
     *
     * @param jsonStream The input stream for the json.
     * @param encoding The input stream's encoding (i.e. UTF-8).
     * @throws DataConnectionException on any error.
     */
    public JsonDataSource(InputStream jsonStream, String encoding) throws DataConnectionException
    {
        // The caller still owns the stream. This constructor does not close it.
        queryHelper = makeQueryHelper(jsonStream, encoding);
        rootNode = makeDataNode(null);
    }

    /**
     * Sub classes can override to change operational behaviour of a json data source.
     *
     * @param jsonStream The input stream.
     * @param encoding The encoding of the input stream.
     * @return The general query helper for this type.
     * @throws DataConnectionException on any error.
     */
    protected JsonQueryHelper makeQueryHelper(InputStream jsonStream, String encoding) throws DataConnectionException
    {
        // Report properties are passed on so the helper can read the sql.parameters API setting
        // when quoting.
        return new JsonQueryHelper(jsonStream, encoding, this, getProperties());
    }

    /**
     * @return A node for the given row (the root if the row is null).
     */
    protected JsonDataNode makeDataNode(final IDataSourceResultRow row)
    {
        return new JsonDataNode(this, row);
    }

    @Override
    public String getDatasourceName() { return "json"; }

    /**
     * A DataSourceNode for the root of a JSON file or one of its result rows.
     */
    public class JsonDataNode extends AbstractDataSourceNode
    {
        /**
         * Create a node from a result row.
         *
         * @param row     The result row this node wraps.
         */
        public JsonDataNode(final AbstractDataSource parent, final IDataSourceResultRow row)
        {
            super(parent);
            resultRow = row;
        }

        /**
         * Create a node without a result row.
         */
        public JsonDataNode(final AbstractDataSource parent)
        {
            super(parent);
        }

        @Override
        public boolean isSelect(final String query, final boolean isPgQuery) {
            return StringUtils.isJsonSelect(query);
        }

        @Override
        protected DataSourceIterator makeDataSourceIterator(final ForEachTag t, final DataSourceNode[] stack, final IDataSourceResultSet rs) throws DataSourceException {
            return new JsonDataIterator(t, stack, rs);
        }

        /**
         * DataSourceNode specific Iterator.
         */
        protected class JsonDataIterator extends AbstractDataSourceIterator implements Serializable
        {
            /**
             * Create a iterator for the specified ForEach Tag.
             *
             * @param t       The ForEach tag to iterate over.
             * @param prefix  The nodes iterated before this. If null, then there are not other iterated nodes.
             * @param rs      The results (otherwise, query it fresh if null).
             * @throws DataSourceException on any error.
             */
            public JsonDataIterator(final ForEachTag t, final DataSourceNode[] prefix, final IDataSourceResultSet rs) throws DataSourceException
            {
                super(JsonDataSource.this, t, prefix, rs);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object next()
            {
                // Count increases by one per call, while the index advances by the step size.
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());
                // if we step by > 1, need to nulls for missing items
                for (int j = 0; j < getStep(); j++)
                {
                    IDataSourceResultRow v = null;
                    if (fullResultsIterator.hasNext())
                        v = fullResultsIterator.next();
                    if (getItNodes().hasNext() && v != null)
                        getNodes()[j] = JsonDataSource.this.makeDataNode(v);
                    else
                        getNodes()[j] = null;
                }
                // Only the first slot is returned. The other slots are reached through getNodes().
                return getNodes()[0];
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void remove() throws UnsupportedOperationException
            {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }
        }

        @Override
        public void close() throws DataSourceException {
            if (it != null)
                it.close();
        }

        /**
         * Get the type of query given the tag.
         *
         * @param query Query to check.
         * @param tag The tag we are working with (may be null which implies the query string knows which mode this is).
         *
         * @return    The query mode.
         * @throws DataSourceException on any error.
         */
        @Override
        public int getQueryMode(final String query, final BaseTag tag) throws DataSourceException
        {
            return StringUtils.getActualQueryMode(5, query, tag);
        }

        @Override
        public InputStream getBitmap(final OutTag tag, final DataSourceNode[] nodes, final IMacroState state) throws DataSourceException
        {
            final String type = tag.getAttribute("type");
            final int queryMode = getQueryMode(tag.getNode(), tag);

            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

            // A trailing "[*]" is stripped so the bitmap query selects the image value itself
            // rather than spreading its elements.
            if (query.endsWith("[*]"))
                query = query.substring(0, query.length() - 3);

            return getBitmap(query, queryMode, type, tag, nodes, state);
        }
    }

    @Override
    public IDataSourceQueryHelper getQueryHelper() { return queryHelper; }

    @Override
    public void close() throws DataSourceException {
        rootNode.close();
    }

    @Override
    public int getQueryMode(final String query, final BaseTag tag) {
        // Query mode 5 is passed on to StringUtils for both the data source and its nodes.
        return StringUtils.getActualQueryMode(5, query, tag);
    }

    @Override
    public boolean supportsDataSets() { return true; }

    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        // Every "$[name]" in the query is replaced with the data set's own query text. A query
        // without it is returned unchanged.
        return query.replace("$[" + dataSetName + "]", dataSetQuery);
    }

    /**
     * Compares numbers, dates and strings for sorting.
     */
    public static class SortingComparer implements Comparator {

        public int compare(Number first, Number second)
        {
            // Passing false selects NumberUtils.compare's non-default comparison behaviour.
            return NumberUtils.compare(first, second, false);
        }

        public int compare (Date first, Date second)
        {
            return first.compareTo(second);
        }

        public int compare(String first, String second)
        {
            return first.compareTo(second);
        }

        @Override
        public int compare (Object first, Object second) throws ClassCastException
        {
            if ((first instanceof Number) && (second instanceof Number))
                return compare((Number)first,(Number)second);

            else if ((first instanceof Date) && (second instanceof Date))
                return compare((Date)first,(Date)second);

            else if ((first instanceof String) && (second instanceof String))
                return compare ((String)first,(String)second);

            else if ((first instanceof String) && (second instanceof Number))
            {
                Number num = NumberUtils.parseLocalized((String)first,null);
                if (num != null)
                    return compare(num,(Number)second);
            }

            else if ((first instanceof Number) && (second instanceof String))
            {
                Number num = NumberUtils.parseLocalized((String)second,null);
                if (num != null)
                    return compare((Number)first,num);
            }


            // Anything else, including a null argument, ends here. A null then throws
            // NullPointerException from getClass rather than ClassCastException.
            DebugException2.breakIfDebug();
            throw new ClassCastException("Could not sort the types: " + first.getClass().getName() + " and: " + second.getClass().getName());

        }


    }
}
