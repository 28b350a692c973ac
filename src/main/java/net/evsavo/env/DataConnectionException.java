package net.evsavo.env;

import net.evsavo.util.StringUtils;

/**
 * This exception is thrown whenever errors occur during the connection of the data sources.
 * The connection details (connector class, connection string, server and database) are added to the message when given.
 */
public class DataConnectionException extends EvsavoException {

    private String connectorClass;
    private String connectionString;
    private String serverName;
    private String databaseName;

    public DataConnectionException(String message) {
        super(message);
    }

    public DataConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates an DataConnectionException with all parameters to allow the
     * framework to construct the correct message and to create better errors.
     *
     * @param connectorClass  Name of the class that was used to connect
     * @param connectionString the string that was used to connect to the database
     * @param serverName the name / IP address of the server that was going to be used to connect to the database
     * @param databaseName the name of the data source that connection was attempted to
     * @param cause the cause of the failure
     */
    public DataConnectionException(String message, String connectorClass, String connectionString, String serverName,
                                   String databaseName, Throwable cause) {
        // Details are joined after a ";"; with all details empty the message simply ends in ";".
        super(message + ";" + buildDetails(connectorClass, connectionString, serverName, databaseName), cause);
        this.connectorClass = connectorClass;
        // The stored connection string has its password scrubbed, the same as the text placed in
        // the message.
        this.connectionString = StringUtils.scrubPassword(connectionString);
        this.serverName = serverName;
        this.databaseName = databaseName;
    }

    public DataConnectionException(String message, String connectorClass, Throwable cause) {
        // Only the connector class is known here, so the other getters return null.
        super(message + ";" + buildDetails(connectorClass, null, null, null), cause);
        this.connectorClass = connectorClass;
    }

    /**
     * Builds the message to include details about the connection. The password is scrubbed from the connection string.
     * @param dbConnector the connection connectorClass needed to connect
     */
    private static String buildDetails(String dbConnector, String connectionString, String serverName, String databaseName) {
        // We only add the parts that are set.
        StringBuilder buf = new StringBuilder();

        if (!StringUtils.isNullOrEmpty(dbConnector))
            buf.append("connectorclass=" + dbConnector + ";");

        if (!StringUtils.isNullOrEmpty(connectionString))
            buf.append("connectionstring=" + StringUtils.scrubPassword(connectionString) + ";");

        if (!StringUtils.isNullOrEmpty(serverName))
            buf.append("server=" + serverName + ";");

        if (!StringUtils.isNullOrEmpty(databaseName))
            buf.append("database=" + databaseName + ";");

        return buf.toString();
    }

    /**
     * Returns the connector class used to connect.
     *
     * @return the connection connectorClass
     */
    public String getConnectorClass() {
        return connectorClass;
    }

    /**
     * Returns the connection string used to connect to the data source, with the password scrubbed.
     *
     * @return the connection string
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * Returns the name / IP Address of the server where the data source is hosted.
     *
     * @return the name /IP of the server
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Returns the name of the data source that the connection attempt was made to.
     *
     * @return the data source name
     */
    public String getDatabaseName() {
        return databaseName;
    }
}
