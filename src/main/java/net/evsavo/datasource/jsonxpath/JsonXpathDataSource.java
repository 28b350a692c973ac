package net.evsavo.datasource.jsonxpath;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Log;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

/**
 * This allows use of JSON data with XPaths. It works by converting the JSON to
 * XML and then using {@link SaxonDataSource} to run XPaths against it.
 */
public class JsonXpathDataSource extends AbstractDataSource implements NamespaceContext, DataSourceProvider {

  private static Log log = Log.getLogger(JsonXpathDataSource.class);

  /**
   * The JSON data passed to the constructor is a connection string or a filename.
   */
  public static final int MODE_CONNECTION_STRING = 1;

  /**
   * The JSON data passed to the constructor is the raw JSON text.
   */
  public static final int MODE_RAW_TEXT = 2;

  public String xmlData;

  /**
   * The saxonDataSource that actually handles the XPath queries.
   */
  protected SaxonDataSource saxonDataSource;

  /**
   * Create the data source with data read from a stream.
   *
   * @param jsonData the JSON data
   * @throws net.evsavo.env.DataConnectionException
   *          if the data cannot be read
   */
  public JsonXpathDataSource(InputStream jsonData) throws DataConnectionException {
    this(jsonData, "utf-8");
  }

  /**
   * Create the data source with data read from a stream and the specified encoding.
   *
   * @param jsonData the JSON data
   * @param encoding the encoding of the stream
   * @throws net.evsavo.env.DataConnectionException
   *          if the data cannot be read
   */
  public JsonXpathDataSource(InputStream jsonData, String encoding) throws DataConnectionException {
    // The converted XML may have several top-level elements, one per JSON key, so it is wrapped in
    // a single root element to make it a well-formed document.
    String jsonStr = jsonStreamToXml(jsonData, encoding);
    jsonStr = wrapInRootTag(jsonStr);
    this.xmlData = jsonStr;
    this.saxonDataSource = createSaxonDataSource(jsonStr);
  }

  /**
   * Create the data source with the specified JSON text, or a filename or connection string to read it from.
   *
   * @param jsonData the raw JSON text, or the filename or connection string of the JSON data
   * @param mode     the mode in which the constructor reads the JSON data - raw text
   *                 or as a connection string used to extract the text
   *                 (either MODE_RAW_TEXT or MODE_CONNECTION_STRING)
   * @throws net.evsavo.env.DataConnectionException
   *          if the mode is unknown or the data cannot be read
   */
  public JsonXpathDataSource(String jsonData, int mode) throws DataConnectionException {
    String jsonStr;
    if (mode == MODE_RAW_TEXT) {
      // Raw text goes through the same space-stripping pass as stream data, so keys containing
      // spaces become valid XML element names in this mode too.
      JSONObject jsonObj = new JSONObject(jsonData);
      jsonStr = XML.toString(stripSpacesFromKeysInJsonObject(jsonObj));
    } else if (mode == MODE_CONNECTION_STRING) {
      // A value with no '=' is taken to be a filename, e.g. "data.json" becomes "Url=data.json;".
      if (!jsonData.contains("="))
        // just a filename; convert it to a connection string
        jsonData = "Url=" + jsonData + ';';

      try {
        BaseAccessProvider jsonProvider = AccessProviderFactory.getAccessProvider(jsonData);
        BaseAccessProvider.Response jsonResponse = jsonProvider.readImport(jsonData, null);
        InputStream jsonStream = jsonResponse.getStream();
        String encoding = StringUtils.getConnectionStringProperty(jsonData, "Encoding");
        // With no Encoding property in the connection string, the stream is read as UTF-8.
        if (StringUtils.isNullOrEmpty(encoding))
          encoding = "utf-8";
        jsonStr = jsonStreamToXml(jsonStream, encoding);
        // The streams are closed only on success; an exception here skips both closes and is
        // rethrown as a DataConnectionException.
        jsonStream.close();
        jsonResponse.close();
      } catch (Exception e) {
        // The password is scrubbed from the connection string before it goes into the log and the
        // exception message.
        log.warn("JsonDataSource(" + StringUtils.scrubPassword(jsonData) + ")", e);
        throw new DataConnectionException("Error reading " + StringUtils.scrubPassword(jsonData), e);
      }
    } else
      throw new DataConnectionException("Does not recognize mode " + mode);

    jsonStr = wrapInRootTag(jsonStr);
    this.xmlData = jsonStr;
    this.saxonDataSource = createSaxonDataSource(jsonStr);
  }

  /**
   * Subclasses may override this to supply a different SaxonDataSource; it is called from the
   * constructors, before any subclass fields are set.
   */
  protected SaxonDataSource createSaxonDataSource(String jsonStr) throws DataConnectionException {
    return new SaxonDataSource(jsonStr);
  }

  /**
   * Reads a JSON object from the stream and converts it to XML text. The top-level value must be a
   * JSON object, not an array.
   */
  private String jsonStreamToXml(InputStream inputStream, String encoding) throws DataConnectionException {
    Reader jsonReader = null;
    try {
      jsonReader = new InputStreamReader(inputStream, encoding);
    } catch (UnsupportedEncodingException e) {
      throw new DataConnectionException("Unsupported encoding in json stream.", e);
    }

    JSONTokener tokener = new JSONTokener(jsonReader);
    JSONObject jsonObject = new JSONObject(tokener);

    // Keys containing spaces would become invalid XML element names, so replace the spaces.
    jsonObject = stripSpacesFromKeysInJsonObject(jsonObject);

    return XML.toString(jsonObject);
  }

  /**
   * Returns a new object with every space in every key, at any depth, replaced by '_'. Two keys
   * that differ only by space versus underscore collapse into one, and the last one iterated wins.
   */
  private JSONObject stripSpacesFromKeysInJsonObject(JSONObject jsonObject) {
    Iterator<String> keys = jsonObject.keys();
    Map<String, Object> keyMap = new HashMap<String, Object>();
    while (keys.hasNext()) {
      String key = keys.next();
      Object obj = jsonObject.get(key);
      String keySpacesStripped = key.replace(' ', '_');

      if (obj instanceof JSONObject) {
        keyMap.put(keySpacesStripped, stripSpacesFromKeysInJsonObject((JSONObject) obj));
      } else if (obj instanceof JSONArray) {
        keyMap.put(keySpacesStripped, stripSpacesFromKeysInJsonArray((JSONArray) obj));
      } else {
        keyMap.put(keySpacesStripped, obj);
      }
    }
    return new JSONObject(keyMap);
  }

  /**
   * Arrays have no keys of their own, but objects nested inside them still need their keys
   * rewritten, so each element is recursed into and order is kept.
   */
  private JSONArray stripSpacesFromKeysInJsonArray(JSONArray jsonArray) {
    Iterator<Object> arrayElems = jsonArray.iterator();
    JSONArray newArray = new JSONArray();
    while (arrayElems.hasNext()) {
      Object arrayElemOn = arrayElems.next();
      if (arrayElemOn instanceof JSONObject) {
        newArray.put(stripSpacesFromKeysInJsonObject((JSONObject) arrayElemOn));
      } else if (arrayElemOn instanceof JSONArray) {
        newArray.put(stripSpacesFromKeysInJsonArray((JSONArray) arrayElemOn));
      } else {
        newArray.put(arrayElemOn);
      }
    }
    return newArray;
  }

  private String wrapInRootTag(String jsonStr) {
    return "<root>" + jsonStr + "</root>";
  }

  @Override
  public boolean supportsDataSets() {
    return false;
  }

  @Override
  public String getDatasourceName() {
    return "json-xpath";
  }

  @Override
  public IDataSourceQueryHelper getQueryHelper() {
    return saxonDataSource.getQueryHelper();
  }

  @Override
  public void close() throws DataSourceException {
    // The field is null when the SaxonDataSource could not be created.
    if (saxonDataSource != null)
      saxonDataSource.close();
  }

  @Override
  public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
    return saxonDataSource.combineQueryForDataSet(dataSetQuery, query, dataSetName);
  }

  @Override
  public int getQueryMode(String query, BaseTag tag) {
    return saxonDataSource.getQueryMode(query, tag);
  }

  @Override
  public DataSourceNode getRootNode() {
    return saxonDataSource.getRootNode();
  }

  @Override
  public Map<String, Object> getParameters() {
    return saxonDataSource.getParameters();
  }

  @Override
  public void setParameters(Map<String, Object> parms) {
    saxonDataSource.setParameters(parms);
  }

  @Override
  public String getNamespaceURI(String prefix) {
    return saxonDataSource.getNamespaceURI(prefix);
  }

  @Override
  public String getPrefix(String namespaceURI) {
    return saxonDataSource.getPrefix(namespaceURI);
  }

  @Override
  public Iterator getPrefixes(String namespaceURI) {
    return saxonDataSource.getPrefixes(namespaceURI);
  }
}
