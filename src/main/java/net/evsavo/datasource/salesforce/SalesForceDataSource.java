package net.evsavo.datasource.salesforce;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Log;
import net.evsavo.util.StringUtils;

/**
 * Salesforce datasource.
 */
public class SalesForceDataSource extends AbstractDataSource
{
    // Get a Log for this class.
    private static Log log = Log.getLogger(SalesForceDataSource.class);

    /**
     * Connection to the salesforce data.
     */
    public PartnerConnection connection;

    /////////////////////////////////////////////////////////////////////////
    /**
     * Sets the default SSL context to one using the given protocol.
     * @param proto desired protocol, e.g. "TLSv1.2"
     */
    private static void setDefaultProtocol(String proto) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance(proto);
        // Null key managers, trust managers and random source make the context use the JVM
        // defaults.
        ctx.init(null, null, null);
        SSLContext.setDefault(ctx);
    }

    static {
        // SalesForce requires TLS v1.2.
        String protocol = "TLSv1.2";
        try {
            setDefaultProtocol(protocol);
        } catch (Exception e) {
            // the protocol could not be enabled, so let's at least log an error
            log.error(String.format("Failed to turn %s on: %s", protocol, e.getMessage()), e);
        }
    }
    /////////////////////////////////////////////////////////////////////////

    /**
     * Flag for determining if we want to logout of SalesForce when we're finished or not.
     */
    private boolean logoutWhenDone = true;

    protected SalesForceQueryHelper queryHelper;
    /**
     * {@inheritDoc}
     */
    @Override
	public IDataSourceQueryHelper getQueryHelper()
    {
        return queryHelper;
    }


    /**
     * Create new SalesForce datasource by giving the credentials to log into salesforce.com.
     *
     * @param username       The username you use to log in to salesforce.com
     * @param password       The password you use to log in to salesforce.com
     * @param securitytoken  The security token is emailed to you when you log in. It is either reset when you
     *                       change your password or by requesting a new one. If the user has been granted
     *                       permission, the user can work with you to get a new security token.
     * @param logoutWhenDone If true, the datasource attempts to logout from SalesForce services.
     * @throws DataConnectionException If the package cannot establish a connection to salesforce.com with the given
     *                                 credentials.
     */
    public SalesForceDataSource(String username, String password, String securitytoken, boolean logoutWhenDone)
            throws DataConnectionException {
        // Uses the login endpoint of the setting salesforce.login.url, by default the public one
        // with the SOAP API version 35.0 path.
        this(username, password, securitytoken, EvsavoWrapper.getProperty("salesforce.login.url", "https://login.salesforce.com/services/Soap/u/35.0"), logoutWhenDone);
    }

    /**
     * Creates a new SalesForce datasource by giving the credentials to log into salesforce.com.
     *
     * @param username       The username you use to log in to salesforce.com
     * @param password       The password you use to log in to salesforce.com
     * @param securitytoken  The security token is emailed to you when you log in. It is either reset when you
     *                       change your password or by requesting a new one. If the user has been granted
     *                       permission, the user can work with you to get a new security token.
     * @param authEndPoint   Your Salesforce.com SOAP Endpoint. Post login this is typically of the form
     *                       https://[instance number].salesforce.com/services/Soap/u/35.0
     * @param logoutWhenDone If true, the datasource attempts to logout from SalesForce services.
     * @throws DataConnectionException If the package cannot establish a connection to salesforce.com with the given
     *                                 credentials.
     */
    public SalesForceDataSource(String username, String password, String securitytoken, String authEndPoint,
                                boolean logoutWhenDone) throws DataConnectionException
    {
        rootNode = new SalesForceDataSourceNode(this);
        this.logoutWhenDone = logoutWhenDone;
        // Create a connection first.
        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(username);
        // Salesforce takes the security token appended directly to the password as one credential.
        config.setPassword(password + securitytoken);
        config.setAuthEndpoint(authEndPoint);
        try
        {
            // Connector.newConnection logs in at once, so bad credentials surface here and are
            // wrapped in a DataConnectionException.
            connection = Connector.newConnection(config);
        }
        catch (ConnectionException e)
        {
            throw new DataConnectionException("Failed to establish a connection to salesforce. " +
                    "Check your credentails", e);
        }
        queryHelper = new SalesForceQueryHelper(connection);
    }

    /**
     * Creates a new salesforce datasource when you already have a soapEndPoint and accessToken. If logoutWhenDone, the
     * salesforce connection is terminated when the datasource's close() method is called. Otherwise, you should
     * manually log out of salesforce.com when you're done using the SalesForce datasource.
     *
     * @param soapEndpoint   The soap endpoint needed to establish a conenction.
     * @param accessToken    The access token (also called session ID) to establish a connection to salesforce.com.
     * @param logoutWhenDone If true, the datasource attempts to logout of salesforce.com services when its close()
     *                       method is called.
     * @throws DataConnectionException If unable to establish a connection to salesforce.com.
     */
    public SalesForceDataSource(String soapEndpoint, String accessToken, boolean logoutWhenDone)
            throws DataConnectionException
    {
        rootNode = new SalesForceDataSourceNode(this);
        this.logoutWhenDone = logoutWhenDone;
        // Create a connection first.
        ConnectorConfig config = new ConnectorConfig();
        config.setAuthEndpoint(soapEndpoint);
        // A session ID is given instead of a username and password, so this reuses a session that
        // already exists.
        config.setSessionId(accessToken);
        try
        {
            connection = Connector.newConnection(config);
        }
        catch (ConnectionException e)
        {
            throw new DataConnectionException("Failed to establish a connection to salesforce. " +
                    "Check your credentails", e);
        }
        queryHelper = new SalesForceQueryHelper(connection);
    }

    /**
     * Protected constructor for subclasses.
     */
    protected SalesForceDataSource() {}

    /**
     * Returns the logger for this class.
     */
    protected Log getLogger()
    {
        return log;
    }

    /**
     * Creates a new SFDataSource service from a PartnerConnection that is already established. Normally you should
     * instead use one of the other constructors which creates the COnnection object. This is here for when
     * the connection was already created by other means.
     *
     * @param connection     The already established connection object to the salesforce.com instance
     * @param logoutWhenDone If true, the data source will log out from the salesforce instance when its close()
     *                       method is called.
     * @throws DataConnectionException If the connection is null.
     */
    public SalesForceDataSource(com.sforce.soap.partner.PartnerConnection connection,
                                boolean logoutWhenDone) throws DataConnectionException
    {
        // Rejected before the root node is built, so a null connection never yields a half-made
        // data source.
        if (connection == null)
        {
            throw new DataConnectionException("Connection cannot be null");
        }
        rootNode = new SalesForceDataSourceNode(this);
        this.connection = connection;
        this.logoutWhenDone = logoutWhenDone;
        queryHelper = new SalesForceQueryHelper(connection);
    }

    /**
     * Copies a SalesForce datasource.
     *
     * @param toCopy         The thing to copy.
     * @param logoutWhenDone If true, the datasoruce will log out of SalesForce.com when its close()
     *                       method is called.
     * @throws DataSourceException     If the data source provider is not a salesforce data provider.
     */
    public SalesForceDataSource(DataSourceProvider toCopy, boolean logoutWhenDone)
            throws DataSourceException, DataConnectionException
    {
        rootNode = new SalesForceDataSourceNode(this);
        // The root node is created before this type check, so it exists even when the constructor
        // throws.
        if (!(toCopy instanceof SalesForceDataSource))
        {
            throw new DataSourceException("Cannot copy a data source which is not a salesforce data source!", 0);
        }
        // Just copy the connection.
        connection = ((SalesForceDataSource) toCopy).getConnection();
        this.logoutWhenDone = logoutWhenDone;
        // Each copy gets its own query helper over the shared connection.
        queryHelper = new SalesForceQueryHelper(connection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDatasourceName()
    {
        return "sfdc";
    }

    /**
     * Returns the PartnerConenction used to communicate with the salesforce.com instance.
     *
     * @return The connection object used to communicate with the salesforce instance.
     */
    public PartnerConnection getConnection()
    {
        return connection;
    }

    /**
     * Logs out of the SalesFOrce database.
     */
    public void logout()
    {
        try
        {
            // Throws NullPointerException when connection was never set, for example after the
            // protected no-argument constructor.
            connection.logout();
        }
        catch (ConnectionException ce)
        {
            // A failed logout is only logged, so close() never throws on it.
            log.info("Exception thrown while logging out of Salesforce!", ce);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        if (logoutWhenDone)
        {
            // With logoutWhenDone false the session stays open and the caller must log out.
            logout();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getQueryMode(String query, net.evsavo.tags.BaseTag itTag)
    {
        // The mode constant 6 is passed through to the shared StringUtils helper; the node method
        // below uses the same value.
        return StringUtils.getActualQueryMode(6, query,
                itTag);
    }


    /* (non-Javadoc)
     * @see net.evsavo.datasource.DataSourceProvider#supportsDataSets()
     */
    @Override
    public boolean supportsDataSets()
    {
        // Since SQL does not support DataSet, we do not either.
        return false;
    }

    /* (non-Javadoc)
     * @see net.evsavo.datasource.DataSourceProvider#combineQueryForDataSet(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public String combineQueryForDataSet(String itExpr, String itMember, String testExpr)
    {
        // Since SQL does not support DataSet, we do not either. This should not be called anyways.
        return null;
    }


    /**
     * Datasource node for a SalesForce query.
     */
    public class SalesForceDataSourceNode extends AbstractDataSourceNode
    {

        /**
         * Creates a new node.
         *
         * @param abstractDataSource Datasource for the node.
         */
        public SalesForceDataSourceNode(AbstractDataSource abstractDataSource)
        {
            super(abstractDataSource);
        }


        /**
         * Creates a new child node.
         *
         * @param dataSource Datasource for the node.
         * @param s          The result row for the node.
         */
        public SalesForceDataSourceNode(AbstractDataSource dataSource, IDataSourceResultRow s)
        {
            super(dataSource);
            this.resultRow = s;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSelect(String select, boolean textIsNode)
        {
            // Only SQL-style select text is treated as a select for this data source.
            return StringUtils.isSqlSelect(select);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getQueryMode(String itExpr, net.evsavo.tags.BaseTag itTag)
                throws net.evsavo.env.DataSourceException
        {
            return StringUtils.getActualQueryMode(6,
                    itExpr, itTag);
        }

        /*
         * (non-Javadoc)
         * @see net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode#makeDataSourceIterator(net.evsavo.tags.ForEachTag, net.evsavo.datasource.DataSourceNode[], net.evsavo.datasource.abstract_datasource.IDataSourceResultSet)
         */
        @Override
        protected DataSourceIterator makeDataSourceIterator
                (net.evsavo.tags.ForEachTag itTag, net.evsavo.datasource.DataSourceNode[] nodeStack,
                 net.evsavo.datasource.abstract_datasource.IDataSourceResultSet resultSet)
                throws DataSourceException
        {
            return new SalesForceDataSourceIterator(itTag, nodeStack, resultSet);
        }

        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        ////						AbstractDataSourceNode ABSTRACT IMPLEMENTATION							  ////
        //////////////////////////////////////////////////////////////////////////////////////////////////////////

        /**
         * Datasource iterator for a SalesForce query.
         */
        protected class SalesForceDataSourceIterator
                extends net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator
        {
            public SalesForceDataSourceIterator(net.evsavo.tags.ForEachTag itTag,
                                                net.evsavo.datasource.DataSourceNode[] nodeStack,
                                                IDataSourceResultSet resultSet) throws DataSourceException
            {
                super(SalesForceDataSource.this, itTag, nodeStack, resultSet);
            }

            @Override
            public Object next()
            {
                // The count goes up by one per call, while the index moves by the step size.
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());

                // Fills up to getStep() node slots in one call, taking one result row for each
                // slot.
                for (int indx = 0; indx < getStep(); indx++)
                {
                    // Just get the next one.
                    IDataSourceResultRow resultRow = null;
                    if (fullResultsIterator.hasNext())
                    {
                        resultRow = fullResultsIterator.next();
                    }
                    else
                    {
                        resultRow = null;
                    }
                    // A slot is left null when the rows or the iteration nodes run out, so callers
                    // must allow null entries.
                    if ((getItNodes().hasNext()) && (resultRow != null))
                    {
                        getNodes()[indx] = new SalesForceDataSourceNode(SalesForceDataSource.this, resultRow);
                    }
                    else
                    {
                        getNodes()[indx] = null;
                    }
                }

                // Only the first slot is returned; the rest are reached through getNodes().
                return getNodes()[0];
            }
        }
    }

}
