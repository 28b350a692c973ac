/*
 * Wraps one result row as a map from column name to value, with an array giving column order, so
 * fields are read by name or by position. Values read through the getters pass through
 * EvsavoDateTime.tryParse, while getAllFields returns the map itself.
 */
package net.evsavo.datasource.jdbc;

import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.util.datetime.EvsavoDateTime;

public class JdbcResultRow extends DataSourceResultRow {
	private Map<String, Object> rowMap;
	String[] fieldNames; // column names
	String query;

	public JdbcResultRow(Map<String, Object> rowMap, String[] fieldNames, String query) {
		this.rowMap = rowMap;
		this.fieldNames = fieldNames;
		this.query = query;
	}

	@Override
	public String[] getFieldNames() {
		return fieldNames;
	}

	@Override
	public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {
		// A name absent from the map yields a FieldResult holding null rather than an exception.
		if (!rowMap.containsKey(fieldName)) {
			return new FieldResult(null, mode);
		}
		return new FieldResult(EvsavoDateTime.tryParse(rowMap.get(fieldName)), mode);
	}

	@Override
	public FieldResult getFieldEx(int i, int mode, String tagType) throws DataSourceException {
		// An index at or past the end returns null instead of a FieldResult.
		if (i < fieldNames.length) {
			return getFieldEx(fieldNames[i], mode, tagType);
		}
		return null;
	}

	@Override
	public Object getValue(int mode, String tagType) throws DataSourceException {
		// The row's value is its first column; no columns or an absent first column gives null.
		if (fieldNames.length < 1 || !rowMap.containsKey(fieldNames[0])) {
			return null;
		}
		return EvsavoDateTime.tryParse(rowMap.get(fieldNames[0]));
	}

	@Override
	public String getQuery() {
		return query;
	}

	@Override
	public String getUniquePath() {
		// unimplemented
		return null;
	}

	/**
	 * return the name of the field at the specified index
	 */
	@Override
	public String getFieldName(int index) {
		// Unlike getFieldEx(int, ...), this does no bounds check, so an out-of-range index throws.
		return getFieldNames()[index];
	}

	@Override
	public Map<String, Object> getAllFields() {
		DebugException2.breakIfDebug();
		return rowMap;
	}
}
