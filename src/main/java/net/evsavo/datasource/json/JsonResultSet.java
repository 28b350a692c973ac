/*
 * Holds JsonResultRow objects built from parallel lists of values and paths, or from value-path
 * pairs, and exposes them through the result-set interface. Null values are skipped, so row
 * positions can differ from input positions. fixPathForEach adds positional indexes to row paths
 * that lack one.
 */
package net.evsavo.datasource.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.util.Pair;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class JsonResultSet implements IDataSourceResultSet {

	List<JsonResultRow> rows;
	String query;
	public JsonResultSet(List resultList, List pathList, String query, String tagType)
	{
		this.query = query;
		rows = new ArrayList();
		for(int i=0;i<resultList.size(); i++) {
			if(resultList.get(i) != null) {
                String pathName;
				if (i < pathList.size()) {
					pathName = pathList.get(i).toString();
				} else {
					// When there are more values than paths, the extra values reuse the last path.
					pathName = pathList.get(pathList.size() - 1).toString();
				}
				rows.add(createJsonResultRow(resultList.get(i), pathName, tagType));
			}
		}
	}

	/* Creates a json result set given a list of pairs of obj, path values*/
	protected JsonResultSet(List<Pair<Object, String>> records, String query, String tagType)
	{
		this.query = query;
		rows = new ArrayList();
		for(Pair<Object, String> record : records) {
			if(record !=null)
				rows.add(createJsonResultRow(record.first, record.second, tagType));
		}
	}

	public void fixPathForEach()
	{
		for(int i=0;i<rows.size(); i++) {
			JsonResultRow row = rows.get(i);
			// i is the position among kept rows; for example "$.['a']" as the second row becomes
			// "$.['a'][1]".
			if(!row.query.endsWith("]")) {
				row.query += "[" + i + "]";
			}
		}
	}

	// Overridable factory, so subclasses can build their own row type.
	protected JsonResultRow createJsonResultRow(Object o, String query, String tagType)
	{
		return new JsonResultRow(o, query, tagType);
	}

	@Override
	public IDataSourceResultRow getFirst() {
		if(rows.size() < 1)
		{
			return null;
		}

		return rows.get(0);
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
		return rows.size() == 0;
	}

	@Override
	public void close() {
		
	}

}
