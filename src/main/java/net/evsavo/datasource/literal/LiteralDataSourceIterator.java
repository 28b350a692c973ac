package net.evsavo.datasource.literal;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;

/**
 * This is returned by the LiteralDataSourceNode when makeDataSourceIterator() is called.
 * It iterates over the literal values of a For Each, returning each data item
 * in the collection one at a time.
 */
public class LiteralDataSourceIterator extends AbstractDataSourceIterator {

  public LiteralDataSourceIterator(LiteralDataSource literalDataSource, ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
    super(literalDataSource, t, stack, resultSet);
  }

  @Override
  public Object next() {
    // The count advances by one per call, while the index advances by the step size.
    setCount(getCount() + 1);
    setIndex(getIndex() + getStep());
    // Fills one node slot per step. When the rows run out, or a row is null, the slot is set to
    // null rather than left holding a node from the previous call.
    for (int i = 0; i < getStep(); i++) {
      IDataSourceResultRow resultRow = fullResultsIterator.hasNext() ? fullResultsIterator.next() : null;
      if (getItNodes().hasNext() && resultRow != null)
        getNodes()[i] = new LiteralDataSourceNode((LiteralDataSource) abstractDataSource, resultRow);
      else
        getNodes()[i] = null;
    }
    // The first node of the group is returned; the others stay reachable through getNodes().
    return getNodes()[0];
  }
}
