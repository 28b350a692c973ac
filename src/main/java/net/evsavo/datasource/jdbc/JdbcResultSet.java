package net.evsavo.datasource.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;

/**
 * The rows of one select, read from its JDBC result set into JdbcResultRows. The statement stays
 * open until close(), so the select can be run again (select listeners do).
 */
public class JdbcResultSet implements IDataSourceResultSet {
	PreparedStatement statement;
	private String query;
	private List<JdbcResultRow> rows = new ArrayList<JdbcResultRow>();

	public JdbcResultSet(ResultSet rs, PreparedStatement statement, JdbcDataSource dsp, String query) throws SQLException {
		this.statement = statement;
		this.query = query;
		ResultSetMetaData meta = rs.getMetaData();
		// JDBC numbers columns from 1; getColumnLabel gives the AS alias where the select has one.
		String[] fieldNames = new String[meta.getColumnCount()];
		for (int i = 0; i < fieldNames.length; i++)
			fieldNames[i] = meta.getColumnLabel(i + 1);
		while (rs.next()) {
			// Columns sharing a label keep one map entry, holding the later column's value, while
			// fieldNames still lists both.
			Map<String, Object> rowMap = new LinkedHashMap<String, Object>();
			for (int i = 0; i < fieldNames.length; i++)
				rowMap.put(fieldNames[i], rs.getObject(i + 1));
			rows.add(new JdbcResultRow(rowMap, fieldNames, query));
		}
		// All rows are copied by now, so the cursor is closed here; the statement stays open so
		// the select can run again.
		rs.close();
	}

	@Override
	public IDataSourceResultRow getFirst() {
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public Iterator getRowIterator() {
		return rows.iterator();
	}

	@Override
	public String getResultSetQuery() {
		return query;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public void close() {
		try {
			if (statement != null)
				statement.close();
		} catch (SQLException e) {
			// already closed with its connection
		}
		// Clearing it makes a second close() do nothing.
		statement = null;
	}
}
