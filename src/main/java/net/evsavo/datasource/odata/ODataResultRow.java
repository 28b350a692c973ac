/*
 * Holds one OData entry as a map of field names to values, keeping the names in the order the
 * entry's property map yields them. Values pass through EvsavoDateTime.tryParse when the row is
 * built and through the query helper's toJavaValue when read. A field whose value is an ArrayList
 * is returned as a nested ODataResultSet built from its elements.
 */
package net.evsavo.datasource.odata;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;
import net.evsavo.util.datetime.EvsavoDateTime;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;

public class ODataResultRow extends DataSourceResultRow{
  String[] fieldNames;
  String query;
  Map<String, Object> fields;
  ODataQueryHelper queryHelper;

  public ODataResultRow(ODataEntry entry, String query, ODataQueryHelper qh){
    this.query = query;
    this.queryHelper = qh;
    this.fields = new HashMap<>();
    // Sized to the property count, so index i of getFieldEx(int) and getFieldName follows the
    // order of this loop.
    this.fieldNames = new String[entry.getProperties().size()];
    int i = 0;
    for (Map.Entry<String, Object> prop: entry.getProperties().entrySet()){
      fieldNames[i] = prop.getKey();
      this.fields.put(prop.getKey(), convertData(prop.getValue()));
      i++;
    }
  }

  private static Object convertData(Object data){
    return EvsavoDateTime.tryParse(data);
  }

  public String[] getFieldNames() {
    return fieldNames;
  }

  public Object getValue(int mode, String tagType) throws DataSourceException {
    // The row's value is its first field, and an entry with no properties gives null.
    if (fields.size() == 0)
      return null;
    return fields.get(fieldNames[0]);
  }

  public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {
    if (fieldName.contains(".")){
      // A dotted name walks nested maps. An ArrayList level takes its first element; for example,
      // in "a.b.c" the list found at "b" takes element 0.
      String[] props = fieldName.split("\\.");
      Object retVal = null;
      Map mapOn = fields;

      for (int i = 0; i < props.length; i++){
        String toFind = props[i];
        // Each dotted part must exist in the current map, else code 8 is thrown; an ODataEntry
        // level is swapped for its property map so the next part searches inside it.
        if (mapOn.containsKey(toFind)){
          retVal = mapOn.get(toFind);
          if (retVal instanceof ArrayList)
            retVal = ((ArrayList) retVal).get(0);
          if (retVal instanceof ODataEntry)
            retVal = ((ODataEntry)retVal).getProperties();
          if (retVal instanceof Map)
            mapOn = (Map)retVal;
        } else
          throw new DataSourceException("Unable to find field: " + fieldName, 8);
      }
      try {
        // A dotted lookup is always reported with mode 1, whatever mode was asked for.
        return new FieldResult(queryHelper.toJavaValue(retVal), 1);
      } catch (UnsupportedEncodingException e) {
        throw new DataSourceException("Failed to convert to a data class.", e, 6);
      }
    }
    if ( !fields.containsKey(fieldName))
      throw new DataSourceException("Unable to find field: " + fieldName, 8);
    Object retVal = fields.get(fieldName);
    if (retVal instanceof ArrayList) {
      DebugException2.breakIf(mode == 1);
      // A list field becomes a nested result set named after the field and keeps the caller's
      // mode, while scalar fields below use mode 1.
      return new FieldResult(buildResultSetFromList(((List)retVal), fieldName), mode);
    }
    try {
      return new FieldResult(queryHelper.toJavaValue(retVal), 1);
    } catch (UnsupportedEncodingException e) {
      throw new DataSourceException("Failed to convert to a data class.", e, 6);
    }
  }

  private IDataSourceResultSet buildResultSetFromList(List<ODataEntry> entryList, String fieldName) {
    return new ODataResultSet(entryList, fieldName, queryHelper);
  }


  public FieldResult getFieldEx(int i, int mode, String tagType) throws DataSourceException {
    return getFieldEx(fieldNames[i], mode, tagType);
  }

  public String getQuery() {
    return this.query;
  }

  public String getUniquePath() {
    return null;
  }

  public String getFieldName(int index) {
    return fieldNames[index];
  }

  public Map<String, Object> getAllFields() {
    return fields;
  }
}
