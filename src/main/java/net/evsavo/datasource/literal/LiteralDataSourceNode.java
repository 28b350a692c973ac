/*
 * Represents literal values as a data source node, in two forms: the root form, built by
 * LiteralDataSource, holds the list of values and turns it into a LiteralResultSet; the row form,
 * built by LiteralDataSourceIterator, wraps a single result row. A query's mode is set by its
 * first character, or else by the parent node, the data source's root node or StringUtils, tried
 * in that order. For Each iteration is handed to LiteralDataSourceIterator.
 */
package net.evsavo.datasource.literal;

import java.util.ArrayList;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.StringUtils;

public class LiteralDataSourceNode extends AbstractDataSourceNode {

  /**
   * Set only by the list constructor; createResultSet reads it.
   */
  private ArrayList<Object> data;

  /**
   * The node this literal data was created under, if any. Query modes that the literal
   * itself does not determine are resolved by this node.
   */
  private AbstractDataSourceNode parentDataSourceNode;

  /**
   * Root form, used by LiteralDataSource; the parent node may be null when the literal has no
   * enclosing node.
   */
  public LiteralDataSourceNode(LiteralDataSource literalDataSource, ArrayList<Object> data, AbstractDataSourceNode parentDataSourceNode) {
    super(literalDataSource);
    this.data = data;
    this.parentDataSourceNode = parentDataSourceNode;
  }

  /**
   * Row form, created once per step by LiteralDataSourceIterator; it leaves data and
   * parentDataSourceNode unset, so getQueryMode falls through to the data source's root node.
   */
  public LiteralDataSourceNode(LiteralDataSource literalDataSource, IDataSourceResultRow s) {
    super(literalDataSource);
    resultRow = s;
  }

  @Override
  public boolean isSelect(String select, boolean textIsNode) {
    return false;
  }

  @Override
  public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
    // The literal decides the mode itself only from a leading "=" (mode 2) or a leading quote
    // (mode 1); for example "'abc'" gives 1 without consulting any other node.
    if(query.startsWith("=")) {
      return 2;
    } else if(query.startsWith("'")) {
      return 1;
    } else if (parentDataSourceNode != null) {
      // A query such as "name" is resolved by the node the literal sits under, so it is read the
      // same way as in the enclosing data source.
      return parentDataSourceNode.getQueryMode(query, tag);
    } else if (abstractDataSource != null && abstractDataSource.getRootNode() != null) {
      return abstractDataSource.getRootNode().getQueryMode(query, tag);
    } else {
      // Used only when there is neither a parent node nor a root node.
      return StringUtils.getActualQueryMode(0, query, tag);
    }
  }

  public AbstractDataSourceNode getParentDataSourceNode() {
    return parentDataSourceNode;
  }

  @Override
  public boolean isLiteralDataSourceNode() {
    return true;
  }

  @Override
  public DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode stack[], IDataSourceResultSet data) throws DataSourceException {
    return new LiteralDataSourceIterator((LiteralDataSource) abstractDataSource, tag, stack, data);
  }

  /**
   * Builds one LiteralResultRow per stored value, in list order.
   */
  public IDataSourceResultSet createResultSet() {
    return new LiteralResultSet(data);
  }

}
