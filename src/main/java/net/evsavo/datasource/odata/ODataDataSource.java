/*
 * Connects to an OData service named by a connection string, reads its entity model from $metadata
 * and hands both the connection and the model to an ODataQueryHelper that runs queries. The
 * constructor needs this order: connection first, then metadata fetched over that connection, then
 * the helper built from the two. ODataNode and its ODataIterator expose result rows to forEach
 * tags, handing out step rows per call to next. combineQueryForDataSet splices a data set's query
 * into a tag query that refers to it as $[name].
 */
package net.evsavo.datasource.odata;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.env.Log;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;

import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;

public class ODataDataSource extends AbstractDataSource {
  private final BaseAccessProvider.Connection connection;
  private static DecimalFormat numFormat;

  static {
    // number format that keeps every fraction digit of a double
    StringBuffer buf = new StringBuffer("0.");
    // 324 places reach the last digit of Double.MIN_VALUE (about 4.9e-324), so no double is cut
    // short when formatted; # signs drop trailing zeros.
    for (int ind = 0; ind < 324; ind++)
      buf.append('#');

    // The US locale fixes '.' as the decimal separator whatever the JVM's default locale is.
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    if (nf instanceof DecimalFormat) {
      numFormat = (DecimalFormat) nf;
      numFormat.applyPattern(buf.toString());
    } else {
      // This fallback runs when the factory returns another NumberFormat subclass; a plain
      // DecimalFormat then takes the default locale's symbols.
      DebugException2.breakIfDebug();
      numFormat = new DecimalFormat(buf.toString());
    }
  }
  private static final SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
  private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

  private Edm metadata;

  private static Log log = Log.getLogger(ODataDataSource.class);

  public static final String APPLICATION_JSON = "application/json";
  public static final String APPLICATION_XML = "application/xml";
  public static final String APPLICATION_ATOM_XML = "application/atom+xml";
  public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";
  public static final String METADATA = "$metadata";
  public static final String INDEX = "/index.jsp";
  public static final String SEPARATOR = "/";
  private ODataQueryHelper queryHelper;


  public ODataDataSource(String connectionString) throws DataConnectionException, DataSourceException {
    if (log.isDebugEnabled())
      log.debug("ODataDataSource(...)");
    if (!connectionString.contains("Url=")) {
      connectionString = "Url=" + connectionString + ';';
    } else
      DebugException2.breakIfDebug();

    String strVersion = StringUtils.getConnectionStringProperty(connectionString, "Version");
    DebugException2.breakIf(strVersion != null);
    // Version is optional; when it is present only 1, 2 or 3 pass.
    if (strVersion != null && !(strVersion.equals("1") || strVersion.equals("2") || strVersion.equals("3")))
      throw new DataConnectionException("Java OData datasource cannot query OData version " + strVersion);

    try {
      // Any failure here, checked or unchecked, is rewrapped as DataConnectionException with the
      // cause kept.
      connection = initializeConnection(connectionString, APPLICATION_JSON, "GET");
    } catch (Exception e) {
      throw new DataConnectionException("Failed to connect", e);
    }

    // This must follow the connection assignment because readMetadata requests through that field;
    // the helper then shares both.
    metadata = readMetadata();
    queryHelper = new ODataQueryHelper(connection, metadata);
  }

  private Edm readMetadata() throws DataSourceException {
    try {
      // The Accept header is set per request to XML instead of the connection's JSON default,
      // because the $metadata document is XML.
      String params = "http.header.Accept=" + APPLICATION_XML + ';';
      InputStream content = connection.request(METADATA, params).getStream();
      // false turns off Olingo's validation of the model while it parses.
      return EntityProvider.readMetadata(content, false);
    } catch (Exception e) {
      throw new DataSourceException("Unable to retrieve metadata", e, 0);
    }
  }

  private BaseAccessProvider.Connection initializeConnection(String connectionString, String contentType, String httpMethod) throws IOException {
    // The Accept header and HTTP method are written into the connection string before the factory
    // picks a provider from that same string.
    connectionString = StringUtils.updateConnectionStringProperty(connectionString, "http.header.Accept", contentType);
    connectionString = StringUtils.updateConnectionStringProperty(connectionString, "HttpMethod", httpMethod);

    BaseAccessProvider provider = AccessProviderFactory.getAccessProvider(connectionString);
    return provider.establishConnection(connectionString, null);
  }

  public String getDatasourceName() {
    return "odata";
  }

  private DataSourceNode dataSourceNodeForVarWithIndex(DataSourceNode[] stack, String var, DataSourceIterator it, ForEachTag tag) throws DataSourceException {
    // Only 0 <= index < step passes, and step defaults to 1; with step=3, row[2] gives the third
    // node of the group and row[3] throws with code 5.
    int index = getIndexFromVar(var);

    int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;

    if (index >= 0 && step > index)
      return it.getNode(index);
    else
      throw new DataSourceException("tag select has an illegal index of ${" + var + '[' + index + "]}", 5);
  }

  private int getIndexFromVar(String var) throws DataSourceException {
    int end = var.indexOf("]");
    int begin = var.indexOf("[");
    if (begin != -1 && end != -1 || begin == -1 && end == -1) {
      // This takes the text between the first [ and the first ], so item[4] gives 4; a non-integer
      // such as item[x] makes parseInt throw NumberFormatException.
      String indexSubStr = var.substring(begin + 1, end);
      return Integer.parseInt(indexSubStr);
    }
    throw new DataSourceException("tag select is missing an open or closing square bracket", 5);
  }

  public DataSourceNode getRootNode() {
    // The node is built once and cached in the inherited rootNode field.
    if (rootNode == null)
      rootNode = new ODataNode(this);
    return rootNode;
  }

  public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
    StringBuilder nameBuilder = new StringBuilder("$[");
    nameBuilder.append(dataSetName);
    nameBuilder.append("]");
    boolean hasQuestionMark = dataSetQuery.contains("?");
    dataSetName = nameBuilder.toString();
    // Pattern.quote is needed because $ and [ are regex metacharacters; each $[name] becomes a
    // split point where dataSetQuery is inserted.
    String[] queryParts = query.split(Pattern.quote(dataSetName));
    StringBuilder queryBuilder = new StringBuilder();
    for (int i = 0; i < queryParts.length; i++) {
      // A piece starting with $ is a query option, joined with & if dataSetQuery already has a ?
      // and with ? otherwise: dataSetQuery Orders and query $[ds]$top=5 split into "" and $top=5,
      // giving Orders?$top=5, or Orders?$filter=x&$top=5 when dataSetQuery is Orders?$filter=x.
      if (queryParts[i].startsWith("$") && queryBuilder.length() > 0) {
        if (hasQuestionMark) {
          queryBuilder.append("&");
        } else {
          queryBuilder.append("?");
        }
      }
      queryBuilder.append(queryParts[i]);
      if (i < queryParts.length - 1) {
        queryBuilder.append(dataSetQuery);
      }
    }
    // A query that is only the placeholder splits into no pieces, and an empty query splits into
    // one empty piece; both end here and return dataSetQuery alone.
    if (queryBuilder.length() == 0) {
      queryBuilder.append(dataSetQuery);
    }
    return queryBuilder.toString();
  }

  public IDataSourceQueryHelper getQueryHelper() {
    return queryHelper;
  }

  public void close() {
    //todo: fix - odata: implement
  }

  public int getQueryMode(String query, BaseTag tag) {
    return StringUtils.getActualQueryMode(3, query, tag);
  }

  public boolean supportsDataSets(){
    return true;
  }

  protected class ODataNode extends AbstractDataSourceNode {

    public ODataNode(AbstractDataSource abstractDataSource) {
      super(abstractDataSource);
    }

    public ODataNode(AbstractDataSource abstractDataSource, IDataSourceResultRow row) {
      super(abstractDataSource);
      this.resultRow = row;
    }

    public boolean isSelect(String select, boolean textIsNode) {
      try {
        List<EdmEntitySet> sets = metadata.getEntitySets();
        for (EdmEntitySet set :
            sets) {
          // Any entity set name found as a substring counts, so Orders also matches OrdersArchive;
          // a metadata error gives false.
          if (select.contains(set.getName()))
            return true;
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }

    public int getQueryMode(String select, BaseTag tag) throws DataSourceException {
      return StringUtils.getActualQueryMode(3, select, tag);
    }


    protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
      return new ODataIterator(tag, stack, data);
    }

    protected class ODataIterator extends AbstractDataSourceIterator {

      public ODataIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
        super(ODataDataSource.this, tag, stack, resultSet);
      }

      public Object next() {
        // Each call consumes step rows: index advances by step, count by one, and slots 0 to
        // step-1 of the node array are refilled.
        int step = getTag().containsAttribute("step") ? Integer.parseInt(getTag().getAttribute("step")) : 1;
        setIndex(getIndex() + step);
        setCount(getCount() + 1);
        for (int i = 0; i < step; i++) {
          IDataSourceResultRow resultRow = null;
          if (fullResultsIterator.hasNext()) {
            resultRow = fullResultsIterator.next();
          } else {
            resultRow = null;
          }
          // A slot is nulled once getItNodes() has no further item; otherwise it wraps the row
          // just taken, which is null when fullResultsIterator ran out first.
          if (!getItNodes().hasNext()) {
            this.getNodes()[i] = null;
          } else {
            this.getNodes()[i] = new ODataNode(ODataDataSource.this, resultRow);
          }
        }
        // Only the group's first node is returned; the others stay in the array that getResultSet
        // hands back.
        return getNodes()[0];
      }

      public Object getResultSet() throws DataSourceException {
        return getNodes();
      }
    }

  }
}
