/*
 * Turns a list of literal values into LiteralResultRow objects, one per item in list order, and
 * serves them through getFirst and the row iterator.
 */
package net.evsavo.datasource.literal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DebugException2;

public class LiteralResultSet implements IDataSourceResultSet {

  private List<LiteralResultRow> data = new ArrayList<LiteralResultRow>();

  public LiteralResultSet(List<Object> data) {
    for (Object item : data) {
      this.data.add(new LiteralResultRow(item));
    }
  }

  @Override
  public IDataSourceResultRow getFirst() {
    // An empty list gives null rather than an exception.
    if (data.size() < 1)
      return null;
    return data.get(0);
  }

  @Override
  public Iterator getRowIterator() {
    return data.iterator();
  }

  @Override
  public String getResultSetQuery() {
    DebugException2.breakIfDebug();
    return "".trim();
  }

  @Override
  public boolean isEmpty() {
    return data.size() == 0;
  }

  /**
   * The rows hold only in-memory values, so no resources need releasing.
   */
  @Override
  public void close() {
    // Nothing to close.
  }
}
