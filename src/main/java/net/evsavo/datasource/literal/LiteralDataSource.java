package net.evsavo.datasource.literal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.env.DebugException2;
import net.evsavo.tags.BaseTag;

/**
 * A data source that allows literal data to be embedded inside Tag statements.
 * This is an additional data source that can be used with each of
 * the primary data sources.
 */
public class LiteralDataSource extends AbstractDataSource implements DataSourceProvider {

  private LiteralQueryHelper helper;

  public LiteralDataSource(Object data, IDataSourceQueryHelper relayQueryHelper) {
    this(data, relayQueryHelper, null);
  }

  /**
   * Create a literal data source from a single value, a collection or an array of values.
   *
   * @param data Either a single value, a collection or an array of values.
   * @param relayQueryHelper The query helper that queries are passed on to. May be null.
   * @param parentDataSourceNode The node the literal data was created under. May be null.
   */
  public LiteralDataSource(Object data, IDataSourceQueryHelper relayQueryHelper, AbstractDataSourceNode parentDataSourceNode) {
    // Every query the literal data cannot answer goes to this helper, which relays to
    // relayQueryHelper.
    helper = new LiteralQueryHelper(relayQueryHelper);

    ArrayList<Object> arr = new ArrayList<Object>();
    // A Collection or an array gives one row per element; any other value gives a single row. A
    // null data argument throws NullPointerException at getClass().
    if (data instanceof Collection) {
      DebugException2.breakIfDebug();
      arr.addAll((Collection) data);
    } else if (data.getClass().isArray()) {
      // This cast fails for primitive arrays such as int[].
      Collections.addAll(arr, (Object[]) data);
    } else {  // single value
      arr.add(data);
    }
    // The parameters of the enclosing data source are inherited, so queries under the literal see
    // the same parameters.
    if (parentDataSourceNode != null)
      setParameters(parentDataSourceNode.getDataSourceProvider().getParameters());
    rootNode = new LiteralDataSourceNode(this, arr, parentDataSourceNode);
  }

  protected LiteralDataSource() {}

  @Override
  public IDataSourceQueryHelper getQueryHelper() {
    return helper;
  }

  @Override
  public String getDatasourceName() {
    return "literal";
  }

  @Override
  public void close() {
    DebugException2.breakIfDebug();
  }

  @Override
  public int getQueryMode(String query, BaseTag tag) {
    DebugException2.breakIfDebug();
    // A query starting with '=' gets mode 2; every other query gets mode 1.
    return query.startsWith("=") ? 2 : 1;
  }

  @Override
  public boolean supportsDataSets() {
    DebugException2.breakIfDebug();
    return false;
  }

  @Override
  public int getParamMode() {
    DebugException2.breakIfDebug();
    // The parameter mode is read from the "sql.parameters" property; setting it is not supported.
    return getProperties().getApiInt("sql.parameters");
  }

  @Override
  public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
    DebugException2.breakIfDebug();
    throw new UnsupportedOperationException();
  }

  @Override
  public void setParamMode(int mode) {
    DebugException2.breakIfDebug();
    throw new UnsupportedOperationException();
  }

  public boolean isSelect(String select, boolean textIsNode) {
    DebugException2.breakIfDebug();
    return false;
  }

  @Override
  public DataSourceNode getRootNode() {
    return rootNode;
  }
}
