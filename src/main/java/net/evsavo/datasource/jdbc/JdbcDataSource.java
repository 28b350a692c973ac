package net.evsavo.datasource.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.ParsedQuery;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.env.DebugException2;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.FileUtils2;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.SystemProperties;

/**
 * A DataSource mapping to a JDBC database. This should be a generic connection supporting any JDBC database.
 */
public class JdbcDataSource extends AbstractDataSource {
    /**
     * for random generated names.
     */
    private static final Random rnd = new Random();

    @Override
    public String getDatasourceName() {
        return "sql";
    }

    /**
     * Combine a $[] reference to a dataset into a query.
     *
     * @param dataSetQuery
     *            the query for the dataset.
     * @param query
     *            the query that referenced the dataset.
     * @param dataSetName
     *            the name of the dataset.
     * @return the combined query.
     */
    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        // a select wraps the dataset query as a subquery
        boolean isDataSetSubQuery = dataSetQuery.trim().toLowerCase().startsWith("select");
        // The placeholder is matched literally as "$[" + name + "]", so a dataset named "sales"
        // replaces every "$[sales]" in the query.
        StringBuilder nameBuilder = new StringBuilder("$[");
        nameBuilder.append(dataSetName);
        nameBuilder.append("]");

        // Only a dataset query starting with "select" gets wrapped in parentheses, giving
        // "(dataset sql) name" as an aliased subquery; any other dataset gets the raw dataset text
        // followed by the name.
        StringBuilder dataSetClauseBuilder = new StringBuilder();
        if (isDataSetSubQuery) {
            dataSetClauseBuilder.append("(");
        }
        dataSetClauseBuilder.append(dataSetQuery);
        if (isDataSetSubQuery) {
            dataSetClauseBuilder.append(")");
        }
        dataSetClauseBuilder.append(" ");
        dataSetClauseBuilder.append(dataSetName);
        // String.replace substitutes every occurrence, so a dataset referenced twice is expanded
        // twice.
        return query.replace(nameBuilder.toString(), dataSetClauseBuilder.toString());
    }

    /**
     * A class representing a select with parameters.
     */
    public static class JdbcSelect {
        /**
         * The select.
         */
        public Object select;
        /**
         * List of parameters of the select.
         */
        public List parameters;

        /**
         * the private constructor. The actual constructor is the other one coded.
         */
        private JdbcSelect() {
            this.parameters = new ArrayList();
        }

        /**
         * constructor.
         */
        public JdbcSelect(Object result) {
            this.select = result;
            this.parameters = new ArrayList();
        }

        @Override
        public String toString() {
            if (select == null) {
                return null;
            }
            return select.toString();
        }
    }

    /**
     * Use the given connection. It is not closed by this data source.
     *
     * @param conn
     *            the connection to use.
     */
    protected void setConnection(Connection conn) {
        DebugException2.breakIfDebug();
        // False marks the connection as owned by the caller, so this data source never closes it.
        ConnectionWrapper connWrapper = new ConnectionWrapper(conn, "setConnection", false);
        queryHelper = new JdbcQueryHelper(connWrapper, log, timeout, resultSetType, this);
    }

    /**
     * represents a node in a jdbc data source. It can be a query result, result field, etc.
     *
     */
    public class JdbcNode extends AbstractDataSourceNode {

        private List<String> switchNames = new ArrayList<String>();

        /**
         * Constructor for the root node.
         */
        public JdbcNode(AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }

        /**
         * only used internally - to create a node from an IDataSourceResultRow.
         */
        private JdbcNode(AbstractDataSource abstractDataSource, IDataSourceResultRow resultRow) {
            super(abstractDataSource);
            this.resultRow = resultRow;
        }

        @Override
        protected boolean _isIf(BaseTag tag, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
            String tagType = tag.getAttribute("type");
            ParsedQuery pq = null;
            try {
                try {
                    // notEmpty means just the existence of a dataset is enough. This is in the base select code.
                    if (tag.getAttribute("notEmpty").equals("true")) {
                        return super._isIf(tag, stack, macroState);
                    }

                    // Mode 1 is folded into mode 0 before cleaning, so the later mode 1 branch is
                    // never reached from here.
                    int queryMode = getQueryMode(tag.getNode(), tag);
                    if (queryMode == 1) {
                        queryMode = 0;
                    }
                    String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                    // Mode 2 treats the tag text as a boolean macro expression rather than a
                    // query.
                    if (queryMode == 2) {
                        return MacroEvaluator.evaluateBoolean("=" + query, null, this, stack, Locale.getDefault(), macroState, JdbcDataSource.this.getProperties());
                    }
                    if (queryMode == 1) {
                        return MacroEvaluator.evaluateBoolean("'" + query, null, this, stack, Locale.getDefault(), macroState, JdbcDataSource.this.getProperties());
                    }

                    pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);
                    Object rtn = null;
                    if (pq != null) {
                        rtn = pq.getResult(true);
                    }
                    // for sql, we get a result set, not a value
                    if (rtn instanceof IDataSourceResultSet && ((IDataSourceResultSet) rtn).getFirst() != null) {
                        return true;
                    }

                    rtn = drillDownToVal(rtn, tagType);
                    if (rtn == null) {
                        return false;
                    }
                    if (rtn instanceof Boolean) {
                        return (Boolean) rtn;
                    }
                    if (tag.getAttribute("notEmpty").equals("true")) {
                        if (!JdbcDataSource.this.getQueryHelper().isValidSet(rtn)) {
                            return false;
                        }
                        return (rtn != null && rtn.toString().length() != 0);
                    }

                    // A variable indexed past the end of its results counts as false; any other
                    // non-null, non-boolean value counts as true.
                    if (pq.getParameters().get(0).getMode() == VarResults.VarResultsMode.INDEX_PAST_END) {
                        return false;
                    }
                    return true;
                } catch (IllegalArgumentException iae) {
                    String text;
                    try {
                        text = tag.toText();
                    } catch (TagException te) {
                        text = tag.toString();
                    }
                    throw new DataSourceException("Error on tag: " + text, text, iae, 1);
                }
            } catch (DataSourceException dse) {
                JdbcDataSource.this.SetDseProps(dse, tag, stack);
                throw dse;
            } finally {
                // The parsed query holds open results, so it is closed on every path, including
                // the early returns and the thrown exceptions.
                if (pq != null) {
                    pq.close();
                }
            }
        }

        /**
         * Handles the result sets from a jdbc data source.
         */
        class JdbcIterator extends AbstractDataSourceIterator {
            /**
             * Construct a iterator.
             *
             * @param t
             * @param stack
             * @param resultSet
             */
            public JdbcIterator(ForEachTag t, DataSourceNode stack[], IDataSourceResultSet resultSet) throws DataSourceException {
                super(JdbcDataSource.this, t, stack, resultSet);
            }

            /**
             * Returns the next element in the iteration.
             *
             * @return Returns the next element in the iteration.
             *
             * @see java.util.Iterator#next()
             */
            @Override
            public Object next() {
                // Each call advances by one step, filling one node per row for the step, so a step
                // of 3 consumes three rows per call.
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());
                for (int i = 0; i < getStep(); i++) {
                    IDataSourceResultRow resultRow = null;
                    if (fullResultsIterator.hasNext())
                        resultRow = fullResultsIterator.next();
                    // Once the nodes run out or no row comes back, the remaining slots are set to
                    // null, so callers must handle null nodes on the last partial step.
                    if (getItNodes().hasNext() && resultRow != null) {
                        getNodes()[i] = new JdbcNode(JdbcDataSource.this, resultRow);
                    } else {
                        getNodes()[i] = null;
                    }
                }
                return getNodes()[0];
            }

            @Override
            public DataSourceNode getNode(int index) throws NoSuchElementException {
                // The step is read again from the tag here; a missing step attribute means 1, so
                // only index 0 is valid.
                int step = getTag().containsAttribute("step") ? Integer.parseInt(getTag().getAttribute("step")) : 1;
                AssertException._assert(0 <= index && index < step);
                return getNodes()[index];
            }
        }

        @Override
        protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data)
                throws DataSourceException {
            return new JdbcIterator(tag, stack, data);
        }

        @Override
        public boolean isSelect(String select, boolean textIsNode) {
            return StringUtils.isSqlSelect(select);
        }

        @Override
        public void close() throws DataSourceException {
            if (JdbcDataSource.log.isDebugEnabled()) {
                JdbcDataSource.log.debug("close()");
            }

            // Clearing the iterator after closing it makes a second close a no-op.
            if (this.it != null) {
                this.it.close();
                this.it = null;
            }
        }

        @Override
        public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
            return JdbcDataSource.this.getActualQueryMode(query, tag);
        }
    }

    /**
     * default constructor only used by subclass.
     */
    protected JdbcDataSource() {
        super();
    }

    /**
     * SQL dialect of the database, one of the SYNTAX_ values (0 for generic).
     */
    private int syntax = 0;
    /**
     * was the connection opened or handed to us? If it was handed to us, just return it - the owner will close it. If we
     * opened, it we need to keep it around for the next call and close it.
     */
    protected boolean closeConnOnExit = false;
    /**
     * timeout to return a query. -1 means use the default.
     */
    private int timeout = -1;
    private int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

    private static final int SYNTAX_SQLSERVER = 1, SYNTAX_ORACLE = 2, SYNTAX_DB2 = 3, SYNTAX_MYSQL = 4, SYNTAX_EXCEL = 5;

    /**
     * Must run after a connection exists and before the query helper is built, because the helper
     * takes the timeout and result set type that this method sets.
     */
    protected void getSyntaxAndTimeout(Connection conn) throws DataSourceException, SQLException {
        try {
            // A non-numeric sql.timeout stops construction with a data source exception instead of
            // falling back to the default.
            this.timeout = SystemProperties.Props.getInt("sql.timeout");
        } catch (NumberFormatException nfe) {
            String msg = String.format("JdbcDataSource illegal timeout of %s", SystemProperties.Props.getString("sql.timeout"));
            log.warn(msg, nfe);
            DataSourceException dse = new DataSourceException(msg, nfe, 3);
            this.SetDseProps(dse, null, null);
            throw dse;
        }

        String param = getProperties().getString("result.set.type");
        // Any value other than the two recognised names, including an empty one, falls back to
        // forward-only; a null value would throw here.
        switch (param) {
            case "TYPE_FORWARD_ONLY":
                resultSetType = ResultSet.TYPE_FORWARD_ONLY;
                break;
            case "TYPE_SCROLL_SENSITIVE":
                resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
                break;
            default:
                param = "TYPE_FORWARD_ONLY";
                resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        }
        if (log.isInfoEnabled()) {
            log.info("JDBC queries will use " + param);
        }

        DatabaseMetaData meta = conn.getMetaData();
        // The product name is matched by substring, and the checks run in order, so the first
        // match wins.
        String str = meta.getDatabaseProductName().toLowerCase();
        if (str.contains("oracle")) {
            syntax = SYNTAX_ORACLE;
        } else if (str.contains("mysql") || str.contains("my sql")) {
            syntax = SYNTAX_MYSQL;
        } else if (str.contains("db2")) {
            syntax = SYNTAX_DB2;
        } else if (str.contains("sqlserver") || str.contains("sql server")) {
            syntax = SYNTAX_SQLSERVER;
        } else if (str.contains("excel")) {
            syntax = SYNTAX_EXCEL;
        } else if (meta.getDriverName().toLowerCase().trim().equals("redshiftjdbc") && meta.getDriverMajorVersion() < 2) {
            throw new DataSourceException(
                    "Amazon's Redshift JDBC Driver is not supported as it does not implement certain JDBC methods required by the Java Engine. "
                            + "As a workaround please use the PostgreSQL 8.3 driver which was previously recommended by Amazon for Redshift "
                            + "and also remove the Redshift JDBC jar from the Java Engine's class path.", 25);
        }
    }

    /**
     * Opens a connection with the given driver, url and credentials.
     *
     * @param className
     *            the JDBC driver class.
     * @param url
     *            used by the underlying JDBC data source.
     * @param username
     *            used by the underlying JDBC data source.
     * @param password
     *            used by the underlying JDBC data source.
     * @throws DataConnectionException
     */
    public JdbcDataSource(String className, String url, String username, String password) throws DataConnectionException {
        if (log.isDebugEnabled()) {
            log.debug("JdbcDataSource(" + className + ", " + StringUtils.scrubPassword(url) + ", username, password)");
        }
        try {
            Properties info = new Properties();
            // The password is only sent when a username is given.
            if (username != null) {
                info.put("user", username);
                info.put("password", password);
            }
            info.put("charSet", "UTF-8");
            // Loading the class registers the driver with DriverManager before the connection is
            // requested.
            Class.forName(className).newInstance();
            ConnectionWrapper conn = new ConnectionWrapper(DriverManager.getConnection(url, info), "JdbcDataSource(with credentials)", true);
            // This connection was opened here, so close() must close it.
            closeConnOnExit = true;
            getSyntaxAndTimeout(conn);
            queryHelper = new JdbcQueryHelper(conn, log, timeout, resultSetType, this);
        } catch (Exception e) {
            log.warn("JdbcDataSource could not open " + StringUtils.scrubPassword(url), e);
            throw new DataConnectionException("JdbcDataSource (className, url, username, password)", className, url, null, null, e);
        }
        // The root node is built after the try block, so it is only created once the connection
        // succeeded.
        this.rootNode = new JdbcNode(this);
    }

    /**
     * Get the root node, creating it if not already created.
     */
    @Override
    public DataSourceNode getRootNode() {
        if (rootNode == null) {
            rootNode = new JdbcNode(this);
        }
        return rootNode;
    }

    /**
     * Opens a connection with the given driver and url.
     *
     * @param className
     *            the JDBC driver class.
     * @param url
     *            used by the underlying JDBC data source.
     * @throws DataConnectionException
     */
    public JdbcDataSource(String className, String url) throws DataConnectionException {
        if (log.isDebugEnabled()) {
            log.debug("JdbcDataSource(" + className + ", " + StringUtils.scrubPassword(url) + ")");
        }
        try {
            Class.forName(className).newInstance();
            ConnectionWrapper conn = new ConnectionWrapper(DriverManager.getConnection(url), "JdbcDataSource(no credentials)", true);
            closeConnOnExit = true;
            getSyntaxAndTimeout(conn);
            queryHelper = new JdbcQueryHelper(conn, log, timeout, resultSetType, this);
            rootNode = new JdbcNode(this);
        } catch (Exception e) {
            log.warn("JdbcDataSource could not open " + StringUtils.scrubPassword(url), e);
            throw new DataConnectionException("JdbcDataSource (className, url)", className, url, null, null, e);
        }
    }

    /**
     * constructor.
     *
     * @throws DataConnectionException
     */
    public JdbcDataSource(Connection conn) throws DataConnectionException {
        if (log.isDebugEnabled()) {
            log.debug("JdbcDataSource(" + conn + ")");
        }
        try {
            // The dialect is read before wrapping; the caller keeps ownership and closeConnOnExit
            // stays false.
            getSyntaxAndTimeout(conn);
            ConnectionWrapper connWrapper = new ConnectionWrapper(conn, "JdbcDataSource(conn)", false);
            queryHelper = new JdbcQueryHelper(connWrapper, log, timeout, resultSetType, this);
            rootNode = new JdbcNode(this);
        } catch (Exception e) {
            log.warn("JdbcDataSource could not open " + conn.toString(), e);
            throw new DataConnectionException("JdbcDataSource (Connection conn)", conn.getClass().getName(), e);
        }
    }

    private String makeName() {
        // always starts with "WR_", followed by a hex value from the time and a random number
        int time = (int) (System.currentTimeMillis() % 4096);
        int rand = rnd.nextInt(255);
        return "WR_" + Integer.toHexString((time << 16) | rand);
    }

    private JdbcQueryHelper queryHelper;

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return queryHelper;
    }

    @Override
    public void close() {
        // A connection handed in by the caller is left open for its owner.
        if (closeConnOnExit) {
            queryHelper.closeConnection();
        }
    }

    private static Log log = Log.getLogger(JdbcDataSource.class);

    private static Object getResultValue(ResultSet rs, DataSourceIterator it, String varElem) throws DataSourceException, SQLException, IOException {
        if (log.isDebugEnabled()) {
            log.debug("getResultValue(ResultSet rs, DataSourceIterator it, " + varElem + ")");
        }

        String columnName;
        // ask for metadata so I can get them it.columnNames[i].
        if (varElem.startsWith(".columnNames[")) {
            // The index inside ".columnNames[n]" starts at character 13 and ends before the
            // closing bracket; n is a JDBC column index, which starts at 1.
            return rs.getMetaData().getColumnName(Integer.parseInt(varElem.substring(13, varElem.length() - 1)));
        }

        // normally we use the current selected row, but it could be [offset].
        int colNum = 0, offset = 0;
        if (varElem.startsWith("[")) {
            int pos = varElem.indexOf(']');
            colNum = Integer.parseInt(varElem.substring(1, pos));
            varElem = varElem.substring(pos + 1);
        }

        // a second [] - the first number is the offset, this one the column.
        if (varElem.startsWith("[")) {
            int pos = varElem.indexOf(']');
            offset = colNum;
            colNum = Integer.parseInt(varElem.substring(1, pos));
            varElem = varElem.substring(pos + 1);
        }

        if (varElem.startsWith(".")) {
            // With "[a].name", the bracketed number becomes the row offset and the column is
            // looked up by name.
            offset = colNum;
            columnName = varElem.substring(1, varElem.length());
            colNum = rs.findColumn(columnName);
        } else if (varElem.length() > 0) {
            throw new DataSourceException("Illegal tag " + varElem, 5);
        }
        // when iterating, read from the result set of the node at offset.
        if (it != null) {
            DataSourceNode node = it.getNode(offset);
            if (node == null) {
                return null;
            }
            rs = (ResultSet) node.getIterator().getResultSet();
        }

        int type = rs.getMetaData().getColumnType(colNum);
        switch (type) {
            case Types.ARRAY:
                DebugException2.breakIfDebug();
                Array arr = rs.getArray(colNum);
                return arr.getArray();
            case Types.BLOB: {
                DebugException2.breakIfDebug();
                InputStream is = rs.getBinaryStream(colNum);
                return FileUtils2.readAllBytes(is);
            }
            case Types.CLOB:
                return getClobTypeResultValue(rs, colNum);
            default:
                // Other column types go through tryParse, so date-like values come back as
                // date-time objects.
                return EvsavoDateTime.tryParse(rs.getObject(colNum));
        }
    }

    /**
     * Read a clob field result value as a string.
     */
    private static String getClobTypeResultValue(ResultSet rs, int colNum) throws SQLException, IOException {
        Clob clob = rs.getClob(colNum);
        Reader reader = clob.getCharacterStream();
        StringBuffer buf = new StringBuffer();
        // The CLOB is read in 1024-character chunks until the reader reports the end of the
        // stream.
        char[] data = new char[1024];

        while (true) {
            int count = reader.read(data);
            if (count == -1) {
                break;
            }
            buf.append(data, 0, count);
        }
        reader.close();
        return buf.toString();
    }

    /**
     * Replace every occurrence of varStr in rtn with subString.
     *
     * @param varStr
     *            the variable found to replace.
     * @param subString
     *            the value to replace it with.
     * @param doSubstitute
     *            together with doWildcards, escape special characters in the value for the database's syntax.
     * @param doWildcards
     *            together with doSubstitute, escape special characters in the value for the database's syntax.
     */
    private void replace(StringBuffer rtn, String varStr, String subString, boolean doSubstitute, boolean doWildcards) {
        // Escaping only happens when both flags are set; otherwise the value is inserted verbatim.
        if (doSubstitute && doWildcards) {
            StringBuffer buf = new StringBuffer();
            for (int ind = 0; ind < subString.length(); ind++) {
                char ch = subString.charAt(ind);
                // Each dialect escapes its own LIKE wildcards and quotes; the generic dialect and
                // Excel escape nothing.
                switch (syntax) {
                    case SYNTAX_DB2:
                        DebugException2.breakIfDebug();
                        switch (ch) {
                            case '?':
                                DebugException2.breakIfDebug();
                                buf.append("\\?");
                                break;
                            case '%':
                                DebugException2.breakIfDebug();
                                buf.append("\\%");
                                break;
                            case '_':
                                DebugException2.breakIfDebug();
                                buf.append("\\_");
                                break;
                            case '\\':
                                DebugException2.breakIfDebug();
                                buf.append("\\\\");
                                break;
                            case '"':
                                DebugException2.breakIfDebug();
                                buf.append("\"\"");
                                break;
                            case '\'':
                                DebugException2.breakIfDebug();
                                buf.append("''");
                                break;
                            default:
                                DebugException2.breakIfDebug();
                                buf.append(ch);
                                break;
                        }
                        break;
                    case SYNTAX_MYSQL:
                        DebugException2.breakIfDebug();
                        switch (ch) {
                            case '%':
                                DebugException2.breakIfDebug();
                                buf.append("\\%");
                                break;
                            case '_':
                                DebugException2.breakIfDebug();
                                buf.append("\\_");
                                break;
                            case '\\':
                                DebugException2.breakIfDebug();
                                buf.append("\\\\");
                                break;
                            case '"':
                                DebugException2.breakIfDebug();
                                buf.append("\\\"");
                                break;
                            case '\'':
                                DebugException2.breakIfDebug();
                                buf.append("\\'");
                                break;
                            default:
                                DebugException2.breakIfDebug();
                                buf.append(ch);
                                break;
                        }
                        break;
                    case SYNTAX_SQLSERVER:
                        switch (ch) {
                            // SQL Server escapes wildcards by wrapping them in brackets, so '['
                            // itself must become "[[]".
                            case '[':
                                buf.append("[[]");
                                break;
                            case '_':
                                buf.append("[_]");
                                break;
                            case '%':
                                buf.append("[%]");
                                break;
                            case '\'':
                                buf.append("''");
                                break;
                            default:
                                buf.append(ch);
                                break;
                        }
                        break;
                    case SYNTAX_ORACLE:
                        DebugException2.breakIfDebug();
                        switch (ch) {
                            case '\\':
                                DebugException2.breakIfDebug();
                                buf.append("\\\\");
                                break;
                            case '\'':
                                DebugException2.breakIfDebug();
                                buf.append("''");
                                break;
                            case '%':
                                DebugException2.breakIfDebug();
                                buf.append("\\%");
                                break;
                            default:
                                DebugException2.breakIfDebug();
                                buf.append(ch);
                                break;
                        }
                        break;
                    default:
                        buf.append(ch);
                        break;
                }
            }
            subString = buf.toString();
        }
        int ind = 0;
        while (true) {
            int pos = rtn.indexOf(varStr, ind);
            if (pos == -1) {
                break;
            }
            rtn.replace(pos, pos + varStr.length(), subString);
            // The search resumes inside the text just inserted (one character before its end), so
            // an inserted value that contains varStr can be replaced again.
            ind = (pos + subString.length()) - 1;
        }
    }

    @Override
    public int getQueryMode(String query, BaseTag tag) {
        return getActualQueryMode(query, tag);
    }

    @Override
    public boolean supportsDataSets() {
        return true;
    }

    private int getActualQueryMode(String query, BaseTag tag) {
        return StringUtils.getActualQueryMode(2, query, tag);
    }

    /**
     * takes a database element (column, table, database) name and, if needed, wraps it in characters to make it a legal
     * name (allows space and other special chars for table names, etc). If they are already wrapped, just return it.
     * This should not be used for calculated columns - just real column names, table names, etc. We don't allow
     * qualified names here - just the simple name.
     *
     * @param name
     *            the name to check
     * @return the fixed name name
     */
    private String getSafeDbElementName(String name) {
        // Names that already start with a quote or bracket are returned unchanged, even if that
        // wrapping is incomplete.
        if (name.startsWith("[") || name.startsWith("\"") || name.startsWith("'") || name.startsWith("`")) {
            return name;
        }

        // Only names containing a space get quoted.
        if (name.indexOf(' ') == -1) {
            return name;
        }

        switch (syntax) {
            case SYNTAX_SQLSERVER:
                return '[' + name + ']';
            case SYNTAX_MYSQL:
                return '`' + name + '`';
            case SYNTAX_DB2:
            case SYNTAX_ORACLE:
            // DB2, Oracle and every other dialect use double quotes.
            default:
                return '\"' + name + '\"';
        }
    }

    public Connection getConnection() {
        return queryHelper.getConn();
    }

    /**
     * Register a SelectListener for Jdbc queries.
     *
     * @param listener
     *            the listener class to register.
     */
    public void addSelectListener(JdbcSelectListener listener) {
        queryHelper.addSelectListener(listener);
    }
}
