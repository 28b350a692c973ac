/*
 * Runs OData queries over the shared connection and turns each returned feed into an
 * ODataResultSet. getQueryResults drives the fetch through createEntryList, which resolves the
 * entity set from the query, parses the feed with Olingo in the current Accept type and folds
 * expanded links into their parent entries. substituteVariables and toJavaValue turn tag values
 * into OData literals and plain Java values; ODataResultRow also calls toJavaValue when fields are
 * read. currentAcceptType is the only mutable state, and a failed query flips it for all later
 * calls.
 */
package net.evsavo.datasource.odata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberUtils;

import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataDeltaFeed;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;

public class ODataQueryHelper implements IDataSourceQueryHelper {
  private BaseAccessProvider.Connection connection;
  private String currentAcceptType;
  private Edm metadata;

  public ODataQueryHelper(BaseAccessProvider.Connection connection, Edm metadata) {
    this.currentAcceptType = ODataDataSource.APPLICATION_JSON;
    this.connection = connection;
    this.metadata = metadata;
  }

  public IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException {
    List<ODataEntry> entryList = null;

    try {
      entryList = createEntryList(query);
    } catch (Exception e) {
      try {
        // On any failure the query is retried once in the other format, and that format stays in
        // use for later queries; if the retry fails too, the first exception is reported.
        this.currentAcceptType = currentAcceptType.equals(ODataDataSource.APPLICATION_JSON) ? ODataDataSource.APPLICATION_ATOM_XML : ODataDataSource.APPLICATION_JSON;
        entryList = createEntryList(query);
      } catch (Exception ex) {
        throw new DataSourceException("Connection failed", query, e, 0);
      }
    }

    return new ODataResultSet(entryList, query, this);
  }

  private List<ODataEntry> createEntryList(String query) throws DataSourceException{
    BaseAccessProvider.Response response = null;
    try {
      String params = "http.header.Accept=" + currentAcceptType +  ';';
      // The query is URL-encoded for the request but parsed unencoded below to find the entity
      // set.
      response = connection.request(UriParser.encodeURLforOData(query), params);
      UriParser parser = new UriParser(query);
      String resource = parser.resources();
      if (resource.toLowerCase().startsWith("get")){
        // A function-style resource keeps the text between get and the first by, so
        // GetOrdersByCustomer becomes Orders; indexes come from the lower-cased copy, which has
        // the same length.
        resource = resource.substring(resource.toLowerCase().indexOf("get") + 3, resource.toLowerCase().indexOf("by"));
      }
      if (resource.toLowerCase().contains("/")){
        int ind = resource.toLowerCase().indexOf("/");
        // Only the text after the first slash is kept, so Customers(1)/Orders becomes Orders.
        resource = resource.substring(ind + 1);
      }
      InputStream content = response.getStream();
      EdmEntityContainer container = metadata.getDefaultEntityContainer();
      EntityProviderReadProperties props = EntityProviderReadProperties.init().build();
      // The entity set must exist in the default container of the metadata read at connect time,
      // and the feed is parsed in the same format that was requested.
      ODataFeed feed = EntityProvider.readFeed(currentAcceptType, container.getEntitySet(resource), content, EntityProviderReadProperties.init().build());
      List<ODataEntry> entryList = feed.getEntries();

      entryList = createFlatResults(entryList);

      response.close();
      return entryList;
    } catch (Exception e){
      // A response left open keeps its pooled connection, and later requests wait for it.
      if (response != null)
        try {
          response.close();
        } catch (IOException ignored) {
        }
      throw new DataSourceException("Connection failed", query, e, 0);
    }
  }

  private List<ODataEntry> createFlatResults(List<ODataEntry> entries) {
    for (int i = 0; i < entries.size(); i++){
      ODataEntry entry = entries.get(i);
      // Only entries whose expand tree lists links are examined; in those, each property holding
      // an ODataDeltaFeed is replaced through joinProperties.
      if (entry.getExpandSelectTree().getLinks().size() != 0){
        Iterator it = entry.getProperties().entrySet().iterator();
        while (it.hasNext()){
          List<ODataEntry> toAdd = new ArrayList<>();
          Map.Entry property = (Map.Entry)it.next();
          if (property.getValue() instanceof ODataDeltaFeed){
            List<ODataEntry> childEntries = ((ODataDeltaFeed) property.getValue()).getEntries();
            String key = (String)property.getKey();
            toAdd = joinProperties(entry, childEntries, key);
          }
        }
      }
    }
    // The same list comes back, changed in place through each entry's property map.
    return entries;
  }

  private List<ODataEntry> joinProperties(ODataEntry parentEntry, List<ODataEntry> childEntries, String key) {
    List<ODataEntry> toAdd = new ArrayList<>();
    java.util.Map<String, Object> props = parentEntry.getProperties();
    // The feed under this key is replaced by its child entry list, so the row later sees a List
    // field; the returned list is always empty.
    props.put(key, childEntries);

    return toAdd;
  }

  //todo: add in something where if type is datetime and offset value exists set the dating to that.
  public String substituteVariables(String[] queryParts, Object[] toInsert, String query, List<VarResults> parameters) throws DataSourceException {
    StringBuilder queryBuilder = new StringBuilder();
    // toInsert[i] fills the gap after queryParts[i], so n parts take n-1 values; a List value
    // contributes only its first element.
    for (int i = 0; i < queryParts.length; i++) {
      queryBuilder.append(queryParts[i]);
      if (i < queryParts.length - 1) {
        Object toInsertObj = toInsert[i];
        if (toInsertObj instanceof List)
          toInsertObj = ((List) toInsertObj).get(0);
        try {
          toInsertObj = toJavaValue(toInsertObj);
        } catch (UnsupportedEncodingException e) {
          throw new DataSourceException("Failed to convert to a data class.", e, 6);
        }
        if (toInsertObj instanceof EvsavoDateTime){
          // The datetime prefix ends in e, so the ISO offset text that follows is always quoted
          // below as datetime'...'.
          queryBuilder.append("datetime");
          toInsertObj = ((EvsavoDateTime) toInsertObj).getOffsetDateTime().format(DateTimeFormatter.ISO_DATE_TIME);
        }
        // Strings are quoted with embedded quotes doubled, so Name eq plus O'Neil gives Name eq
        // 'O''Neil'; a string placed right after = is inserted raw, and non-strings are appended
        // unquoted.
        if (toInsertObj instanceof String && queryBuilder.charAt(queryBuilder.length() - 1) != '='){
          queryBuilder.append("'");
          queryBuilder.append(((String) toInsertObj).replace("'", "''"));
          queryBuilder.append("'");
        } else
          queryBuilder.append(toInsertObj);
      }
    }
    return queryBuilder.toString();
  }

  /**
   * Numeric strings become numbers only without a leading zero: 12.5 gives Double 12.5 and 42
   * gives Integer 42, while 0.5, 007 and 3000000000 (too large for int) stay strings.
   */
  Object toJavaValue(Object entity) throws UnsupportedEncodingException {
    boolean doubleWorks = false;
    boolean intWorks = false;
    boolean zeroStart = false;
    if (entity instanceof String) {
      String str = (String)entity;
      if (NumberUtils.isNumeric(str)) {
        if (str.contains(".")){
          try {
            Double.valueOf(str);
            doubleWorks = true;
          } catch (Exception e){
            doubleWorks = false;
          }
        } else {
          try {
            Integer.valueOf(str);
            intWorks = true;
          } catch (Exception e){
            intWorks = false;
          }
        }
      }
    }
    if (entity == null)
      return null;
    if (entity.toString().startsWith("0"))
      zeroStart = true;
    if (doubleWorks && !intWorks && !zeroStart)
      return new Double((String)entity);
    if (intWorks && !zeroStart) {
      return new Integer((String)entity);
    }
    if (entity instanceof String)
      return entity;
    if (entity instanceof Boolean)
      return entity;
    if (entity instanceof EvsavoDateTime)
      return entity;
    // Other objects get one date-time parse attempt before the byte, BigDecimal and number cases,
    // and anything left over becomes its toString.
    Object maybeDate = EvsavoDateTime.tryParse(entity);
    if (maybeDate instanceof EvsavoDateTime)
      return maybeDate;
    // byte[] is decoded as UTF-8, and BigDecimal is narrowed to double, which can lose precision.
    if (entity instanceof byte[])
      return new String((byte[]) entity, "UTF-8");
    if (entity instanceof BigDecimal)
      return ((BigDecimal)entity).doubleValue();
    if (entity instanceof Integer)
      return new Integer(String.valueOf(entity));
    if (entity instanceof Double)
      return entity;
    return entity.toString();
  }

  public String valueToString(Object object) throws DataSourceException {
    try {
      return toJavaValue(object).toString();
    } catch (UnsupportedEncodingException e) {
      throw new DataSourceException("Failed to convert to a data class.", e, 6);
    }
  }

  public Iterator selectNodes(IDataSourceResultSet resultSet) {
    return resultSet.getRowIterator();
  }

  public boolean isValidSet(Object value) {
    //todo: fix - ODATA: ensure this works correctly.
    return false;
  }

  public String getValueFromKey(Object o) {
    //todo: fix - odata: implement
    return o.toString();
  }

  public boolean isValidQuery(String query) {
    try {
      List<EdmEntitySet> sets = metadata.getEntitySets();
      for (EdmEntitySet set :
          sets) {
        // A query counts as valid if any entity set name appears in it as a substring; a metadata
        // error gives false.
        if (query.contains(set.getName()))
          return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  public String fixQuery(String query, IDataSourceResultRow resultRow) {
    //todo: fix - ODATA: build this method
    return query;
  }

  public Object resultSetToString(String query) {
    //todo: fix - ODATA: impl this method
    return query;
  }
}
