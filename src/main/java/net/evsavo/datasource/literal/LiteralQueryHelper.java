/*
 * Wraps another query helper so literal data can run queries through the helper of the data source
 * it is embedded in. Most methods forward their arguments unchanged to relayQueryHelper when one
 * was given and otherwise throw UnsupportedOperationException. selectNodes is the exception: it
 * never uses the relay and only iterates the rows of the result set passed to it.
 */
package net.evsavo.datasource.literal;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;

/**
 * Query helper for literal data. Queries are passed on to the relay query helper;
 * without one they are not supported.
 */
public class LiteralQueryHelper implements IDataSourceQueryHelper {

  /**
   * Stays null when the no-argument constructor is used or when LiteralDataSource received a null
   * relay; in that case every forwarding method throws.
   */
  private IDataSourceQueryHelper relayQueryHelper;

  /**
   * Leaves relayQueryHelper null, so only selectNodes works on an instance built this way.
   */
  protected LiteralQueryHelper() {}

  /**
   * Package-private; LiteralDataSource creates the helper with the relay it was given.
   */
  LiteralQueryHelper(IDataSourceQueryHelper relayQueryHelper) {
    this.relayQueryHelper = relayQueryHelper;
  }

  /**
   * Without a relay this throws an unchecked exception rather than DataSourceException, so callers
   * that catch only DataSourceException do not catch it.
   */
  @Override
  public IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException {
    if (relayQueryHelper != null)
      return relayQueryHelper.getQueryResults(query, tagType);
    else
      throw new UnsupportedOperationException();
  }

  @Override
  public String substituteVariables(String[] queryParts, Object[] toInsert, String query, List<VarResults> parameters) throws DataSourceException {
    if (relayQueryHelper != null)
      return relayQueryHelper.substituteVariables(queryParts, toInsert, query, parameters);
    else
      throw new UnsupportedOperationException();
  }

  @Override
  public String valueToString(Object object) throws DataSourceException {
    if (relayQueryHelper != null)
      return relayQueryHelper.valueToString(object);
    else
      throw new UnsupportedOperationException();
  }

  @Override
  public Iterator selectNodes(IDataSourceResultSet resultSet) {
    // Needs no relay, so iterating the rows of a LiteralResultSet works even when queries are
    // unsupported; a null result set gives an empty iterator.
    return resultSet != null ? resultSet.getRowIterator() : Collections.emptyIterator();
  }

  @Override
  public boolean isValidSet(Object value) {
    if (relayQueryHelper != null)
      return relayQueryHelper.isValidSet(value);
    else
      throw new UnsupportedOperationException();
  }

  @Override
  public String getValueFromKey(Object o) {
    if (relayQueryHelper != null)
      return relayQueryHelper.getValueFromKey(o);
    else
      throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValidQuery(String query) {
    if (relayQueryHelper != null)
      return relayQueryHelper.isValidQuery(query);
    else
      throw new UnsupportedOperationException();
  }

  @Override
  public String fixQuery(String query, IDataSourceResultRow resultRow) throws DataSourceException {
    if (relayQueryHelper != null)
      return relayQueryHelper.fixQuery(query, resultRow);
    else
      throw new UnsupportedOperationException();
  }

  @Override
  public Object resultSetToString(String query) throws DataSourceException {
    if (relayQueryHelper != null)
      return relayQueryHelper.resultSetToString(query);
    else
      throw new UnsupportedOperationException();
  }
}
