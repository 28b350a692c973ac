package net.evsavo.datasource.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import net.evsavo.env.Log;

/**
 * A JDBC connection as a data source holds it: it passes every call on to the connection, closes
 * it only when the data source opened it, and keeps the list of connections still open.
 */
public class ConnectionWrapper implements Connection {
	private static Log log = Log.getLogger(ConnectionWrapper.class);
	/**
	 * Shared by all wrappers in all threads, so every access synchronizes on the list.
	 */
	private static final List<ConnectionWrapper> openConnections = new ArrayList<ConnectionWrapper>();

	private final Connection conn;
	private final String openedBy;
	private final boolean closeConnection;

	/**
	 * @param conn the connection.
	 * @param openedBy who opened it, for the open connections log.
	 * @param closeConnection true if close() closes the connection; false if its owner closes it.
	 */
	public ConnectionWrapper(Connection conn, String openedBy, boolean closeConnection) {
		this.conn = conn;
		this.openedBy = openedBy;
		this.closeConnection = closeConnection;
		// Registered on construction, so each wrapper counts as open until close() or
		// clearOpenConnections().
		synchronized (openConnections) {
			openConnections.add(this);
		}
	}

	/** Logs each connection still open and returns how many there are. */
	public static int logOpenConnections() {
		synchronized (openConnections) {
			for (ConnectionWrapper wrapper : openConnections)
				log.warn("open database connection, opened by " + wrapper.openedBy);
			// Logging and counting happen under one lock, so the count matches the lines logged.
			return openConnections.size();
		}
	}

	/**
	 * True while any wrapper has been neither closed nor cleared.
	 */
	public static boolean hasOpenConnections() {
		synchronized (openConnections) {
			return !openConnections.isEmpty();
		}
	}

	public static void clearOpenConnections() {
		synchronized (openConnections) {
			// Forgets every wrapper without closing any connection, so later close() calls only
			// close connections.
			openConnections.clear();
		}
	}

	@Override
	public void close() throws SQLException {
		synchronized (openConnections) {
			// Removed whether or not the underlying connection is closed, so a wrapper whose owner
			// closes the connection stops counting too. A second close() finds nothing to remove.
			openConnections.remove(this);
		}
		// Only a connection the data source opened is closed here; otherwise its owner still holds
		// and closes it.
		if (closeConnection)
			conn.close();
	}

	@Override
	public Statement createStatement() throws SQLException {
		return conn.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String p0) throws SQLException {
		return conn.prepareStatement(p0);
	}

	@Override
	public CallableStatement prepareCall(String p0) throws SQLException {
		return conn.prepareCall(p0);
	}

	@Override
	public String nativeSQL(String p0) throws SQLException {
		return conn.nativeSQL(p0);
	}

	@Override
	public void setAutoCommit(boolean p0) throws SQLException {
		conn.setAutoCommit(p0);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return conn.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		conn.commit();
	}

	@Override
	public void rollback() throws SQLException {
		conn.rollback();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports the underlying connection. After close() with closeConnection false, this still
		// reports open.
		return conn.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return conn.getMetaData();
	}

	@Override
	public void setReadOnly(boolean p0) throws SQLException {
		conn.setReadOnly(p0);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return conn.isReadOnly();
	}

	@Override
	public void setCatalog(String p0) throws SQLException {
		conn.setCatalog(p0);
	}

	@Override
	public String getCatalog() throws SQLException {
		return conn.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int p0) throws SQLException {
		conn.setTransactionIsolation(p0);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return conn.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return conn.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		conn.clearWarnings();
	}

	@Override
	public Statement createStatement(int p0, int p1) throws SQLException {
		return conn.createStatement(p0, p1);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
		return conn.prepareStatement(p0, p1, p2);
	}

	@Override
	public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
		return conn.prepareCall(p0, p1, p2);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return conn.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> p0) throws SQLException {
		conn.setTypeMap(p0);
	}

	@Override
	public void setHoldability(int p0) throws SQLException {
		conn.setHoldability(p0);
	}

	@Override
	public int getHoldability() throws SQLException {
		return conn.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return conn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String p0) throws SQLException {
		return conn.setSavepoint(p0);
	}

	@Override
	public void rollback(Savepoint p0) throws SQLException {
		conn.rollback(p0);
	}

	@Override
	public void releaseSavepoint(Savepoint p0) throws SQLException {
		conn.releaseSavepoint(p0);
	}

	@Override
	public Statement createStatement(int p0, int p1, int p2) throws SQLException {
		return conn.createStatement(p0, p1, p2);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
		return conn.prepareStatement(p0, p1, p2, p3);
	}

	@Override
	public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
		return conn.prepareCall(p0, p1, p2, p3);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
		return conn.prepareStatement(p0, p1);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
		return conn.prepareStatement(p0, p1);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
		return conn.prepareStatement(p0, p1);
	}

	@Override
	public Clob createClob() throws SQLException {
		return conn.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return conn.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return conn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return conn.createSQLXML();
	}

	@Override
	public boolean isValid(int p0) throws SQLException {
		return conn.isValid(p0);
	}

	@Override
	public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
		conn.setClientInfo(p0, p1);
	}

	@Override
	public void setClientInfo(Properties p0) throws SQLClientInfoException {
		conn.setClientInfo(p0);
	}

	@Override
	public String getClientInfo(String p0) throws SQLException {
		return conn.getClientInfo(p0);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return conn.getClientInfo();
	}

	@Override
	public Array createArrayOf(String p0, Object[] p1) throws SQLException {
		return conn.createArrayOf(p0, p1);
	}

	@Override
	public Struct createStruct(String p0, Object[] p1) throws SQLException {
		return conn.createStruct(p0, p1);
	}

	@Override
	public void setSchema(String p0) throws SQLException {
		conn.setSchema(p0);
	}

	@Override
	public String getSchema() throws SQLException {
		return conn.getSchema();
	}

	@Override
	public void abort(Executor p0) throws SQLException {
		conn.abort(p0);
	}

	@Override
	public void setNetworkTimeout(Executor p0, int p1) throws SQLException {
		conn.setNetworkTimeout(p0, p1);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return conn.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> p0) throws SQLException {
		// Passed to the underlying connection, so asking for ConnectionWrapper itself is answered
		// by that connection, not by this wrapper.
		return conn.unwrap(p0);
	}

	@Override
	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		// Answers for the underlying connection only, never for this wrapper's own class.
		return conn.isWrapperFor(p0);
	}
}
