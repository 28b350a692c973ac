package net.evsavo.datasource.dataset;

import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.ParsedQuery;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

/**
 * A named data set layered on another data source: every query is first combined with the data set
 * select, then run by the wrapped source.
 */
public class DataSetDataSource extends AbstractDataSource {
    Log log = Log.getLogger(DataSetDataSource.class);
    private String name;
    private String select;
    private AbstractDataSource dsp;
    private DataSetQueryHelper queryHelper;

    /**
     * Create a data set on top of an existing data source.
     **/
    public DataSetDataSource(String name, String select, DataSourceProvider dsp) throws DataConnectionException {
        // The cast happens before the instanceof check below, so a provider that is not a
        // DataSourceBase fails here with a ClassCastException rather than a
        // DataConnectionException.
        if (!((DataSourceBase) dsp).supportsDataSets())
            throw new DataConnectionException(dsp.getDatasourceName() + " does not support data sets");

        // The root node carries no row; rows are attached only to nodes made by the iterator.
        rootNode = makeDataSourceNode(null);
        this.name = name;
        this.select = select;
        if (!(dsp instanceof AbstractDataSource))
            throw new DataConnectionException(dsp.getDatasourceName() + " does not support data sets");

        this.dsp = (AbstractDataSource) dsp;
        // The helper gets the same select and name that parse later hands to
        // combineQueryForDataSet, so queries run through either path see the same data set
        // definition.
        queryHelper = makeQueryHelper(((AbstractDataSource) dsp), select, name);
    }

    /**
     * Make a query helper class.
     *
     * @param dsp    data source the query is using.
     * @param select the SQL select statement to find the rows to group together.
     * @param name   the "table" name to give the returned values.
     * @return the query helper class.
     */
    protected DataSetQueryHelper makeQueryHelper(AbstractDataSource dsp, String select, String name) {
        return new DataSetQueryHelper(dsp, select, name);
    }

    /**
     * Make a data source node.
     * @param row    optional current row of data or null.
     * @return new node.
     */
    protected DataSetDataSourceNode makeDataSourceNode(IDataSourceResultRow row) {
        return new DataSetDataSourceNode(this, row);
    }

    public IDataSourceQueryHelper getQueryHelper() {
        return queryHelper;
    }

    public String getDatasourceName() {
        return "dataset";
    }

    @Override
    public void close() throws DataSourceException {
        // Closing the data set also closes the wrapped source, so that source must not be shared
        // with anything still in use.
        if (dsp != null)
            dsp.close();
    }

    /**
     * Get the data source this is wrapping.
     *
     * @return data source
     */
    public AbstractDataSource getParentDataSource() {
        return dsp;
    }

    public int getQueryMode(String query, BaseTag tag) {
        return dsp.getQueryMode(query, tag);
    }

    /**
     * A data set cannot itself be wrapped by another data set; the constructor rejects such a
     * source.
     */
    @Override
    public boolean supportsDataSets() {
        return false;
    }

    /**
     * Never called for a data set, since supportsDataSets returns false and the constructor
     * refuses this class as a parent.
     */
    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        return null;
    }

    public class DataSetDataSourceNode extends AbstractDataSourceNode {
        public DataSetDataSourceNode(AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }

        public DataSetDataSourceNode(AbstractDataSource abstractDataSource, IDataSourceResultRow row) {
            super(abstractDataSource);
            resultRow = row;
        }

        /**
         * Is the requested select valid for this node. A data set accepts any select.
         *
         * @param select full select string.
         * @param isTextNode  does the template expect a single node (defined as array projected to a field)?
         * @return always true.
         */
        public boolean isSelect(String select, boolean isTextNode) {
            return true;
        }

        public int getQueryMode(String query, BaseTag tag) {
            return DataSetDataSource.this.dsp.getQueryMode(query, tag);
        }

        /**
         * Make a data source iterator.
         *
         * @param t       the tag with the list of attributes to substitute.
         * @param stack   used to substitute variables in t.
         * @param data the result set to iterate.
         * @return iterator.
         * @throws DataSourceException
         */
        protected DataSourceIterator makeDataSourceIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet data)
                throws DataSourceException {
            return new DataSetDataSourceIterator(t, stack, data);
        }

        /**
         * Combine the query with the data set select and then parse it.
         *
         * @param query          query string to parse.
         * @param stack          the node stack.
         * @param returnType     type return information type.
         * @param mode           past mode.
         * @param tagType        the type of the tag running the query.
         * @param ignoreUndefinedParams if true undefined parameters do not cause an exception.
         * @return the parsed query.
         */
        public ParsedQuery parse(String query, DataSourceNode[] stack, int mode, int returnType, String tagType,
                                 boolean ignoreUndefinedParams) throws DataSourceException {
            // The query must be combined before the base parse so that variable substitution and
            // parsing act on the full query, not on the bare fragment from the template.
            query = DataSetDataSource.this.dsp.combineQueryForDataSet(DataSetDataSource.this.select, query,
                    DataSetDataSource.this.name);
            return super.parse(query, stack, mode, returnType, tagType, ignoreUndefinedParams);
        }

        /**
         * Iterate on a result set node.
         **/
        protected class DataSetDataSourceIterator extends AbstractDataSourceIterator {
            public DataSetDataSourceIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
                super(DataSetDataSource.this, t, stack, resultSet);
            }

            /**
             * Advances by getStep rows per call; for example, with a step of 3 the index grows by
             * 3 and nodes 0 to 2 are filled from three rows.
             */
            public Object next() {
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());

                for (int i = 0; i < getStep(); i++) {
                    // A row is pulled for every slot while rows remain, even after the nodes
                    // iterator is exhausted.
                    IDataSourceResultRow resultRow = fullResultsIterator.hasNext() ? fullResultsIterator.next() : null;
                    // Slots past the end of the data, or with no row, are set to null so stale
                    // nodes from the previous step are not reused.
                    if (!getItNodes().hasNext() || resultRow == null)
                        getNodes()[i] = null;
                    else {
                        getNodes()[i] = DataSetDataSource.this.makeDataSourceNode(resultRow);
                    }
                }
                // Callers get only the first node; the others are read through getNodes.
                return getNodes()[0]; // return first one
            }
        }
    }
}
