/*
 * Holds one literal value as a result row with exactly one field. The value is returned unchanged
 * by getValue and, wrapped in a FieldResult, by both field lookups and by getAllFields.
 */
package net.evsavo.datasource.literal;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugException2;

public class LiteralResultRow extends DataSourceResultRow {

  private Object data;

  public LiteralResultRow(Object data) {
    this.data = data;
  }

  @Override
  public String[] getFieldNames() {
    DebugException2.breakIfDebug();
    return new String[]{"".trim()};
  }

  @Override
  public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {
    // Any non-empty field name, such as "price", returns null; only a null or empty name reaches
    // the value.
    if (fieldName != null && fieldName.length() > 0)
      return null;

    DebugException2.breakIfDebug();
    DebugException2.breakIf(mode != 1);

    return new FieldResult(data, mode);
  }

  /**
   * Returns the stored value for every mode and tag type.
   */
  @Override
  public Object getValue(int mode, String tagType) throws DataSourceException {
    return data;
  }

  @Override
  public FieldResult getFieldEx(int i, int mode, String tagType) throws DataSourceException {
    // Index 0 is the only field; any other index returns null.
    if (i != 0) {
      DebugException2.breakIfDebug();
      return null;
    }

    DebugException2.breakIfDebug();
    DebugException2.breakIf(mode != 1);

    return new FieldResult(data, mode);
  }

  @Override
  public String getQuery() {
    DebugException2.breakIfDebug();
    return "".trim();
  }

  @Override
  public String getUniquePath() {
    DebugException2.breakIfDebug();
    return "".trim();
  }

  @Override
  public String getFieldName(int index) {
    DebugException2.breakIfDebug();
    return "".trim();
  }

  @Override
  public Map<String, Object> getAllFields() {
    DebugException2.breakIfDebug();
    Map<String, Object> fields = new HashMap<String, Object>();
    // Keyed by the same name getFieldNames returns, with mode 1.
    fields.put("".trim(), new FieldResult(data, 1));
    return fields;
  }
}
