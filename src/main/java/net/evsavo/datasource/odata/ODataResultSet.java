/*
 * Wraps a list of OData entries as rows, building one ODataResultRow per entry at construction
 * time and sharing the query text and helper with each row.
 */
package net.evsavo.datasource.odata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;

public class ODataResultSet implements IDataSourceResultSet {
  List<ODataResultRow> rows;
  String query;

  public ODataResultSet(List<ODataEntry> entryList, String query, ODataQueryHelper qh){
    this.rows = new ArrayList<>();
    this.query = query;
    for (ODataEntry entry: entryList){
      ODataResultRow row = new ODataResultRow(entry, query, qh);
      this.rows.add(row);
    }
  }

  public IDataSourceResultRow getFirst() {
    // An empty set has no first row, so it returns null.
    if (this.rows.size() < 1)
      return null;
    return rows.get(0);
  }

  public Iterator getRowIterator() {
    // Iterates the rows built at construction, without querying again.
    return this.rows.iterator();
  }

  public String getResultSetQuery() {
    return this.query;
  }

  public boolean isEmpty() {
    return this.rows.size() == 0;
  }

  public void close() {
    //todo: fix - odata: implement
  }
}
